/*
 * Turns a quick double tap on one of two views of the about page into a hidden diagnostics switch.
 * Tap count, tap times and the first tapped view id are fields of the activity, so each call reads
 * and updates state left by the previous one.
 */
package com.weldarix.osa.prm.activities;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.Utility;

final class AboutDebugTouchListener implements View.OnTouchListener {

	private AboutActivity activity;

	AboutDebugTouchListener(AboutActivity a) {
		this.activity = a;
	}

	private void showToast(String text) {
		Toast.makeText(activity.context, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (activity.firstTapTime != 0) {
				if (activity.firstTapId != 0) {
					// A first tap older than 500 ms is dropped, so this down starts a fresh pair.
					if ((System.currentTimeMillis() - activity.firstTapTime) > 500) {
						activity.resetTapState();
						activity.firstTapId = 0;
					}
				}
			}
			activity.tapCount++;
			if (activity.tapCount == 1) {
				activity.firstTapTime = System.currentTimeMillis();
				activity.firstTapId = v.getId();
			} else if (activity.tapCount == 2) {
				activity.secondTapTime = System.currentTimeMillis();
				// Taps at 1000 and 1400 ms give 400, which acts; both taps must also hit the same
				// view.
				if (activity.secondTapTime - activity.firstTapTime < 500) {
					int id = v.getId();
					if (id == activity.firstTapId) {
						switch (id) {
						case R.id.leftDown:
							// Toggles file logging by whether the flag file exists: delete it if
							// present, create it if not.
							if (FileManager.hasNeedLogFlag()) {
								if (FileManager.deleteVoiceFile("needLog.txt")) {
									showToast("日志关闭成功");
								} else {
									showToast("日志关闭失败");
								}
							} else {
								if (FileManager.createNeedLogFile()) {
									showToast("日志开启成功");
								} else {
									showToast("日志开启失败");
								}
							}
							Logger.netLogChecked = false;
							break;
						case R.id.rightDown:
							// debugMode is set to the opposite of the old testEnvironment, then
							// testEnvironment flips.
							if (Utility.testEnvironment) {
								showToast("调试关闭");
								Utility.debugMode = false;
							} else {
								showToast("调试开启");
								Utility.debugMode = true;
							}
							Utility.testEnvironment = !Utility.testEnvironment;
						default:
							break;
						}
					}
				}
				// Any second tap, acted on or not, clears the pair state.
				activity.resetTapState();
				activity.firstTapTime = 0;
				activity.secondTapTime = 0;
				activity.firstTapId = 0;

			}
		}

		// Returning false leaves the event unconsumed.
		return false;
	}

}
