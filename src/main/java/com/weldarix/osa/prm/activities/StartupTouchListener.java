/*
 * Feeds every touch on the startup view to the page's gesture detector and returns true, consuming
 * each event so the view keeps receiving the rest of the gesture.
 */
package com.weldarix.osa.prm.activities;

import android.view.MotionEvent;
import android.view.View;

final class StartupTouchListener implements View.OnTouchListener {
	private StartupPage startupPage;

	StartupTouchListener(StartupPage startupPage) {
		this.startupPage = startupPage;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		startupPage.gestureDetector.onTouchEvent(motionEvent);
		return true;
	}
}
