/*
 * Lists the buddy manager's contacts with an invite view as the list footer. The list redraws
 * whenever the service reports a change through the registered ContactsCallback. Back from this
 * tab goes to the home screen instead of closing the activity.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import com.weldarix.osa.prm.activities.controls.InviteView;
import com.weldarix.osa.prm.callback.ContactsCallback;
import com.weldarix.osa.prm.controller.PrmService;

public class ContactListActivity extends ActivityCallBackBase implements
		ContactsCallback {

	private ContactListAdapter adapter = null;
	private ListView listView;

	@Override
	public final void init()
	{
        super.init();
        // Relies on listView having been bound in onCreate. The adapter wraps the buddy manager's
        // own list, so onContactsChanged only needs to notify it.
        this.adapter = new ContactListAdapter(this, PrmService.getInstance().getBuddyManager().getContactList());
        this.listView.setAdapter(adapter);
    }

	@Override
	protected final void registerCallback() {
		prmService.registerContactsCallback(this);
	}

	@Override
	protected final void unregisterCallback() {
		prmService.unregisterContactsCallback(this);
	}

	@Override
	public final void onContactsChanged() {
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isTabChild = true;
		this.setContentView(R.layout.contact_list);
		listView = (ListView) findViewById(R.id.contact_list_view);
		
		InviteView view = new InviteView(this);
		listView.addFooterView(view);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			this.startActivity(i);	
		} else {
		    result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
