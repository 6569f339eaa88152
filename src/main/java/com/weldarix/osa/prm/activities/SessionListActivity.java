/*
 * Shows the list of sessions. onCreate sets the layout and adds an invite footer that cannot be
 * selected. Once the service is ready, onServiceReady takes a SessionsAdapter from the session
 * manager and adds item-click and context-menu listeners. In the context menu, item 0 removes the
 * chosen session, and item 1 opens the system add-or-edit-contact screen with the session's mobile
 * number. Back goes to the home screen instead of closing this screen.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weldarix.osa.prm.activities.controls.InviteView;
import com.weldarix.osa.prm.callback.EmptyCallback;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.controller.contact.ContactInfo;
import com.weldarix.osa.prm.controller.message.SessionBase;
import com.weldarix.osa.prm.controller.message.SessionsAdapter;
import com.weldarix.osa.prm.core.log.Logger;

// 会话列表界面。
public class SessionListActivity extends ActivityCallBackBase implements EmptyCallback
{
	private boolean listReady;
	SessionsAdapter sessionAdapter;
	private ListView sessionList;
	/**
	 * onContextItemSelected compares each selected menu item id with these two values.
	 */
	private final int menuDelete = 0;
	private final int menuAddBuddy = 1;

	/** 联系人可见状态为2时视为好友。 */
	static boolean isBuddyByContactInfo(ContactInfo contact)
	{
		// A show value of 2 means a buddy. Any other value, or a null contact, means not a buddy.
		boolean isBuddy;
		if (contact != null)
		{
			if (contact.getShow() == 2)
			{
				Logger.logInfo("SessionListActivity.isBuddyByContactInfo.contact!=null, isVisible == true");
				isBuddy = true;
			}
			else
			{
				Logger.logInfo("SessionListActivity.isBuddyByContactInfo.contact!=null, isVisible = false");
				isBuddy = false;
			}
		}
		else
		{
			Logger.logInfo("SessionListActivity.isBuddyByContactInfo.contact==null");
			isBuddy = false;
		}
		return isBuddy;
	}

	@Override
	public final void onServiceReady()
	{
		// sessionAdapter stays null until this runs, because the adapter can be obtained only from
		// the ready controller.
		sessionAdapter = controller.getSessionManager().getSessionAdapter(this);
		sessionList.setAdapter(sessionAdapter);
		sessionList.setOnItemClickListener(new SessionItemClickListener(this));
		sessionList.setOnCreateContextMenuListener(new SessionContextMenuListener(this));
	}

	@Override
	protected final void registerCallback()
	{

	}

	@Override
	protected final void unregisterCallback()
	{

	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int selectedIndex = item.getItemId();
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position comes from the adapter-view menu info and is used as the adapter index.
		int index = menuInfo.position;
		if (selectedIndex == menuDelete)
		{
			// A null item ends the selection without any action.
			Object obj = sessionAdapter.getItem(index);
			if (obj == null)
				return false;
			SessionBase session = (SessionBase) obj;
			if (session == null)
				return false;
			controller.getSessionManager().removeSession(session);
			// The menu handler returns false on every path, so menu processing continues.
			return false;
		}
		else if (selectedIndex == menuAddBuddy)
		{
			Object obj = sessionAdapter.getItem(index);
			if (obj == null)
				return false;

			SessionBase session = (SessionBase) obj;
			if (session == null)
			{
				Logger.logError("SessionListActivity.onContextItemSelected." + "CXT_ADD_BUDDY_MENUID:sessionBase == null");
				return false;
			}
			session.getDisplayName();
			String nickNameMobile = session.getMobileNumber();
			// The INSERT_OR_EDIT action with the contact item type opens the system screen for
			// adding the number to a new or an existing contact.
			Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
			intent.setType("vnd.android.cursor.item/contact");
			// The activity is started through PrmService rather than this activity, so the intent
			// carries FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("phone", nickNameMobile);
			PrmService.getInstance().startActivity(intent);
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session_list);
		isTabChild = true;
		sessionList = (ListView) findViewById(R.id.session_list);
		InviteView inviteView = new InviteView(this);
		// The false argument makes the invite footer unselectable, and null means no data object
		// is attached to it.
		sessionList.addFooterView(inviteView, null, false);
		listReady = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Starting the home screen sends the app to the background and leaves this screen and
			// its tab host running, where a default Back would finish them.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 让它在新的Task中启动
			i.addCategory(Intent.CATEGORY_HOME);
			this.startActivity(i);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		listReady = false;
	}
}
