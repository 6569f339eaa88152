/*
 * Hosts the session, contact and setting screens as three tabs, each started from its own activity
 * intent, and switches between them through three radio buttons that call onCheckedChanged. A
 * stopped flag follows the lifecycle, and the activity is on the ActivityStack from onCreate until
 * onDestroy. In onResume it first runs and clears the shared ActivityBase.pendingAction. It then
 * handles any intent saved by onNewIntent: mode 1 selects the session tab and can open a chat for
 * a notification key, and mode 2 only selects the session tab.
 */
package com.weldarix.osa.prm.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.StringUtils;

// 应用框架首页
public class MainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener
{

	/** 该字段在onDestroy中置为true。 */
	public final boolean getStopped()
	{
		// False after onCreate, onStart and onRestart, and true after onStop as well as onDestroy.
		return stopped;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Only a button that becomes checked switches tabs, and a button reporting unchecked is
		// ignored, so each change of selection causes one tab switch.
		if (isChecked)
			switch (buttonView.getId())
			{
				case R.id.radio_session:
					tabhost.setCurrentTabByTag(sessionTag);
					break;
				case R.id.radio_contact:
					tabhost.setCurrentTabByTag(contactTag);
					break;
				case R.id.radio_setting:
					tabhost.setCurrentTabByTag(settingTag);
					break;

			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab);
		tabhost = this.getTabHost();
		// The tags given here must equal sessionTag, contactTag and settingTag, because every
		// later switch looks tabs up by these strings.
		tabhost.addTab(tabhost.newTabSpec("tab session").setIndicator("").setContent(new Intent(this, SessionListActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("tab contact").setIndicator("").setContent(new Intent(this, ContactListActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("tab setting").setIndicator("").setContent(new Intent(this, UserSettingActivitiy.class)));
		// Each tab is selected once in turn, and the last call leaves the session tab current.
		tabhost.setCurrentTabByTag(contactTag);
		tabhost.setCurrentTabByTag(settingTag);
		tabhost.setCurrentTabByTag(sessionTag);
		((RadioButton) findViewById(R.id.radio_session)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_contact)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_setting)).setOnCheckedChangeListener(this);
		stopped = false;
		// The matching removeActivity call is in onDestroy.
		ActivityStack.getInstance().addActivity(this);
	}

	@Override
	public void onDestroy()
	{
		ActivityStack.getInstance().removeActivity(this);
		stopped = true;
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The intent is only stored here. onResume acts on it, because the framework calls
		// onResume after onNewIntent.
		newIntent = intent;
	}

	@Override
	public void onRestart()
	{
		stopped = false;
		super.onRestart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// pendingAction is a static slot shared through ActivityBase. It is cleared after it runs,
		// even if it throws, so a stored action runs at most once.
		if (ActivityBase.pendingAction != null)
		{
			try
			{
				ActivityBase.pendingAction.run();
			}
			catch (Exception ex)
			{
				Logger.logInfo("onResumeed error" + ex.getMessage());
			}
			ActivityBase.pendingAction = null;
		}
		if (newIntent != null)
		{
			// A missing extra reads as 0. Only 1 (notification entry) and 2 (session tab) do
			// anything, and every other value just clears the saved intent below.
			int entryMode = newIntent.getIntExtra("mainactivity", 0);
			if (entryMode == 1)
			{
				Intent intent = newIntent;
				if (intent == null)
				{
					Logger.logInfo("MainActivity.checkNotificationEnter(): newintent == null");
				}
				else
				{
					Bundle extras = intent.getExtras();
					if (extras == null)
					{
						Logger.logInfo("MainActivity.checkNotificationEnter(): bundle == null");
					}
					else
					{
						// The radio button is checked along with the tab so that the button bar
						// matches the tab being shown.
						tabhost.setCurrentTabByTag(sessionTag);
						((RadioButton) this.findViewById(R.id.radio_session)).setChecked(true);
						String sessionTitle = extras.getString("fromNotificationTitle");
						// A chat opens only when the title is non-empty, the session manager
						// reports that it can send network data, the title equals its marker
						// string, and the key is non-zero.
						if (!StringUtils.isEmpty(sessionTitle)
								&& PrmService.getInstance().getSessionManager().canSendNetData())
						{
							if (sessionTitle.equals("fromNotificationTitle"))
							{
								// Bundle.getInt returns 0 when the key is absent, so a
								// notification without a key only shows the session tab.
								int key = extras.getInt("fromNotificationTitleKey");
								if (key != 0)
								{
									// ChatActivity receives the caller name under "SESSIONLIST"
									// and the session key under "DBKeyId".
									Intent i = new Intent(this, ChatActivity.class);
									i.putExtra("SESSIONLIST", "MainActivity");
									i.putExtra("DBKeyId", key);
									this.startActivity(i);
								}
							}
						}
					}
				}
			}
			else if (entryMode == 2)
			{
				tabhost.setCurrentTabByTag(sessionTag);
				((RadioButton) this.findViewById(R.id.radio_session)).setChecked(true);
			}
			// Clearing the intent stops a later onResume from handling the same notification
			// again.
			newIntent = null;
		}
	}

	@Override
	public void onStart()
	{
		stopped = false;
		super.onStart();
	}

	@Override
	public void onStop()
	{
		stopped = true;
		super.onStop();
	}

	private TabHost tabhost;
	private boolean stopped;
	private String sessionTag = "tab session";
	private String contactTag = "tab contact";
	private String settingTag = "tab setting";

	/**
	 * Set by onNewIntent and consumed and cleared in onResume.
	 */
	private Intent newIntent;
}
