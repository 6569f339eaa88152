package com.weldarix.osa.prm.activities;

/** This class is to call the splash screen showPage function */
final class SplashDelayRunnable implements Runnable {
	private SplashActivity activity;

	/** Instantiates a new splash delay runnable. */
	SplashDelayRunnable(SplashActivity a) {
		// Stores the activity whose page is shown once the delay ends.
		this.activity = a;
	}

	/** {@inheritDoc} */
	public final void run() {
		activity.showPage();
	}
}
