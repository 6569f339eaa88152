package com.weldarix.osa.prm.activities.controls;

import android.content.Intent;
import android.view.View;

import com.weldarix.osa.prm.activities.MainActivity;

/**
 * Shows the session tab of the main screen.
 */
final class SessionButtonClickListener implements View.OnClickListener {
	/**
	 * The clicked view is not used; the InviteView only supplies the context that starts the main
	 * screen.
	 */
	private InviteView view;

	SessionButtonClickListener(InviteView view) {
		this.view = view;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(view.context, MainActivity.class);
		// Reuses the existing main screen; "mainactivity" 2 makes it show the session tab.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("mainactivity", 2);
		view.context.startActivity(intent);
	}
}
