package com.weldarix.osa.prm.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;

import com.weldarix.osa.prm.controller.Action;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;

/**
 * Base of the PRM screens. It starts PrmService and binds it, keeps the screen in ActivityStack
 * while it lives, and calls init() once the service is bound.
 */
public class ActivityBase extends Activity
{
	/**
	 * A deferred UI action (a dialog that needs a visible screen). The next screen to resume runs
	 * it once.
	 */
	public static Action pendingAction = null;
	/** 当前显示的对话框，关闭时置为null。 */
	public static Dialog dialog = null;
	/** 当前显示的下载对话框，关闭时置为null。 */
	public static Dialog currentDialog = null;

	/**
	 * The bound service. service, prmService and controller are the same object; all three are
	 * set together by ActivityServiceConnection before onServiceReady runs.
	 */
	PrmService service;
	PrmService prmService;
	PrmService controller;

	/** Set by the tabs of MainActivity, whose host already runs pendingAction. */
	boolean isTabChild;

	/** Image buttons that show a highlight while pressed (setupButton). */
	ArrayList<ImageButtonHolder> imageHolders = new ArrayList<ImageButtonHolder>();

	/**
	 * True from onStop until the next onStart or onRestart, and for good after onDestroy.
	 */
	private boolean stopped;
	/**
	 * Kept so onDestroy unbinds the same connection it bound; it is set to null once unbound, so a
	 * second unbind never happens.
	 */
	private ActivityServiceConnection connection;

	/** 该字段在onStop和onDestroy中置为true。 */
	public final boolean getStopped()
	{
		return stopped;
	}

	/**
	 * Called once the service is bound; service is already set. Runs init().
	 */
	public void onServiceReady()
	{
		init();
	}

	/**
	 * Runs after the service is bound; subclasses look up their data here.
	 */
	public void init()
	{
		Logger.logInfo("ActivityBase.init(): " + getClass().getSimpleName());
	}

	/**
	 * The button shows contact_btn_text_hl while pressed and its own image again on release.
	 */
	final void setupButton(ImageButton b)
	{
		// Each call adds a holder, so setting up the same button twice keeps two holders.
		imageHolders.add(new ImageButtonHolder(this, b));
		b.setOnTouchListener(new ImageButtonTouchListener(this));
	}

	public final void showToast(String text)
	{
		Utility.showToast(this, text);
	}

	public final void showMessage(String text)
	{
		showToast(text);
	}

	public final void showTip(String text)
	{
		showToast(text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		stopped = false;
		// Listed for the whole lifetime of the screen; onDestroy removes it first.
		ActivityStack.getInstance().addActivity(this);
		// Without the PrmServiceBoot extra the service treats this as a normal start and logs in.
		Intent intent = new Intent(this, PrmService.class);
		// Started as well as bound, so the service keeps running after the last screen unbinds.
		startService(intent);
		connection = new ActivityServiceConnection(this);
		// Bound through the application context: a tab's activity (inside MainActivity) has no
		// token of its own that the system would accept for a binding.
		getApplicationContext().bindService(intent, connection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		ActivityStack.getInstance().removeActivity(this);
		stopped = true;
		if (connection != null)
		{
			// The unbind must go through the application context that made the binding; another
			// context does not know this connection.
			getApplicationContext().unbindService(connection);
			connection = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A tab's host (MainActivity) runs the action itself. The field is cleared before the run,
		// so an action that queues itself again stays queued.
		if (!isTabChild && pendingAction != null)
		{
			Action action = pendingAction;
			pendingAction = null;
			try
			{
				// An action that throws is logged and dropped, not queued again.
				action.run();
			}
			catch (Exception ex)
			{
				Logger.logInfo("onResumeed error" + ex.getMessage());
			}
		}
	}

	@Override
	protected void onStart()
	{
		stopped = false;
		super.onStart();
	}

	@Override
	public void onRestart()
	{
		stopped = false;
		super.onRestart();
	}

	@Override
	protected void onStop()
	{
		stopped = true;
		super.onStop();
	}
}
