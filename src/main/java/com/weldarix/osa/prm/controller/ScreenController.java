package com.weldarix.osa.prm.controller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.weldarix.osa.prm.core.log.Logger;

/**
 * Singleton that registers ScreenCheckReceiver for the screen on/off broadcasts. These cannot be
 * declared in the manifest, so the receiver is registered here, once, on the application context.
 */
public final class ScreenController
{
	private static ScreenController instance;
	private ScreenCheckReceiver receiver;

	/**
	 * Synchronized so two first callers cannot create two instances.
	 */
	public static synchronized ScreenController instance()
	{
		if (instance == null)
			instance = new ScreenController();
		return instance;
	}

	public final void start(Context context)
	{
		// A second start is ignored, so the receiver is never registered twice.
		if (receiver != null)
			return;
		receiver = new ScreenCheckReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered on the application context, so it outlives whichever screen called start.
		context.getApplicationContext().registerReceiver(receiver, filter);
		Logger.logInfo("registerReceiver ScreenCheckReceiver");
	}
}
