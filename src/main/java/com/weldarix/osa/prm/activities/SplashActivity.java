/*
 * Shows the splash layout, waits 2000 ms after init, then routes by the service state. showPage
 * polls again every 500 ms while the state equals STATE_IDLE; otherwise it treats the state as a
 * bit mask and opens the main screen when the logged-in bit is set, or the startup slides when the
 * not-enrolled bit is set.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.log.Logger;

public class SplashActivity extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.logInfo("\r\n\r\n\r\n");
		Logger.logInfo("------------------PRM-BEGIN------------------------------");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	@Override
	public final void init() {
		super.init();
		Logger.logInfo("SplashActivity.Init()");

		new Handler().postDelayed(new SplashDelayRunnable(this), 2000);
	}

	void showPage() {
		Logger.logInfo("SplashActivity.showPage()");
		byte state = prmService.getState();
		Logger.logInfo("_prmService.getServicestate()" + state);
		if (state == PrmService.STATE_IDLE) {
			// state not settled yet, check again shortly
			new Handler().postDelayed(new SplashInitRunnable(this), 500);
		} else {
			// The two flag tests are independent, so a state with both bits set starts both
			// activities, and a state with neither starts nothing.
			if ((PrmService.STATE_LOGGED_IN & state) == PrmService.STATE_LOGGED_IN) {
				Intent intent = new Intent(this, MainActivity.class);
				if ((PrmService.STATE_WAP_LOGIN & state) == PrmService.STATE_WAP_LOGIN) {
					intent.putExtra("WAPLOGIN", true);
				}
				startActivity(intent);
			}
			if ((state & PrmService.STATE_NOT_ENROLLED) == PrmService.STATE_NOT_ENROLLED) {
				startActivity(new Intent(this, StartupPage.class));
			}
		}
	}
}
