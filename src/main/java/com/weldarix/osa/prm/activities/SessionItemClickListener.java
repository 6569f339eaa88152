package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.weldarix.osa.prm.controller.message.SessionBase;

/** The listener interface for receiving "session list item click" actions. */
final class SessionItemClickListener implements AdapterView.OnItemClickListener {
	
	/** The owner activity. */
	private SessionListActivity activity;

	/**
	 * Instantiates a new session item click listener.
	 * 
	 * @param a
	 *            the activity
	 */
	SessionItemClickListener(SessionListActivity a) {
		activity = a;
	}

	/**
	 * Invoked when user select the session item, show the one-one chat activity
	 * for a single session, the DBKeyId is appended to inform session id.
	 * 
	 * @param parent
	 *            the parent
	 * @param view
	 *            the view
	 * @param position
	 *            the position
	 * @param id
	 *            the id
	 */
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// The adapter and item are used directly here; a null adapter or item would throw.
		SessionBase item = (SessionBase) activity.sessionAdapter.getItem(position);
		Intent intent = new Intent(activity, ChatActivity.class);
		// ChatActivity finds the session through the DBKeyId extra.
		intent.putExtra("DBKeyId", item.getSessionId());
		intent.putExtra("SESSIONLIST", "SESSION_LIST");
		activity.startActivity(intent);
	}
}
