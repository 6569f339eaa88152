package com.weldarix.osa.prm.controller.message;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of one session row.
 */
final class ViewHolder {
	ImageView avatar;
	TextView nameView;
	TextView contentView;
	TextView timeView;
	ImageView sendStateIcon;
	TextView unreadCountView;
	private SessionsAdapter owner;

	ViewHolder(SessionsAdapter sessionsAdapter) {
		owner = sessionsAdapter;
	}
}
