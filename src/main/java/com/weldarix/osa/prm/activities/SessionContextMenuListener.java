/*
 * Builds the long-press menu for a session row: a delete entry, plus an add-to-contacts entry when
 * the session's peer is not yet a buddy. The peer is found by mobile number when the session has
 * one, otherwise by cuid.
 */
package com.weldarix.osa.prm.activities;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.weldarix.osa.prm.controller.message.SessionBase;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.StringUtils;

/** The listener interface for receiving "session context menu" actions on long press. */
final class SessionContextMenuListener implements
		View.OnCreateContextMenuListener {
	private SessionListActivity activity;

	/**
	 * Instantiates a new long press listener with owner's instance as the
	 * parameter.
	 * 
	 * @param a
	 *            the activity
	 */
	SessionContextMenuListener(SessionListActivity a) {
		this.activity = a;
	}

	/**
	 * Invoked when user long press the session item.
	 * 
	 * @param menu
	 *            the menu
	 * @param v
	 *            the view
	 * @param menuInfo
	 *            the menu info
	 */
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// A menuInfo of another type ends the method before any header or item is added.
		AdapterView.AdapterContextMenuInfo info = null;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Logger.logException("ChatActivity.findView().onCreateContextMenu"
					+ e.getMessage());
			return;
		}
		menu.setHeaderTitle(activity.getString(R.string.chat_message_option));
		// Item id 0 is delete; id 1, added below, is add to contacts.
		menu.add(0, 0, 0, activity.getString(R.string.chat_session_list_delete));

		int pos = info.position;
		// With no adapter or no item at this position, only the delete entry is shown.
		if (activity.sessionAdapter != null) {
			Object item = activity.sessionAdapter.getItem(pos);
			if (item != null) {
				SessionBase session = (SessionBase) item;
				String mobileNo = session.getMobileNumber();
				if (!StringUtils.isEmpty(mobileNo)) {
					Logger.logInfo("SessionListActivity.onCreateContextMenu."
									+ "mobileNo=" + mobileNo);
					// The buddy lookup uses the phone number; a non-buddy result offers the add
					// entry.
					if (!SessionListActivity.isBuddyByContactInfo(activity.prmService.getBuddyManager().findByTel(
							mobileNo))) {
						menu.add(0, 1, 0, activity
								.getString(R.string.chat_addto_address_contact));
					} else {
						Logger.logInfo("SessionListActivity.onCreateContextMenu."
										+ "IsAliMobile, 是好友关系, mobileNo=" + mobileNo);
					}
				} else {
					Logger.logInfo("SessionListActivity.onCreateContextMenu: mobileNo== null");
					short cuid = session.getCuid();
					// A cuid of 0 offers the add entry without any lookup.
					if (cuid== 0) {
						Logger.logInfo("SessionListActivity.onCreateContextMenu: cuid== 0");
						menu.add(0, 1, 0, activity
								.getString(R.string.chat_addto_address_contact));
					} else if (!SessionListActivity.isBuddyByContactInfo(activity.prmService.getBuddyManager().findById(cuid))) {
						// Otherwise the peer is looked up by cuid and the entry is offered only if
						// it is not a buddy.
						menu.add(0, 1, 0, activity
								.getString(R.string.chat_addto_address_contact));
					} else {
						Logger.logInfo("SessionListActivity.onCreateContextMenu."
										+ "IsAliMobile, 是好友关系, cuid=" + cuid);
					}
				}
			}
		}
	}
}
