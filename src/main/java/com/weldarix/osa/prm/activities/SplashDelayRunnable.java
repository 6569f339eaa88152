package com.weldarix.osa.prm.activities;

/** This class is to call the splash screen init function */
final class SplashDelayRunnable implements Runnable {
	private SplashActivity activity;

	/** Instantiates a new splash delay runnable. */
	SplashDelayRunnable(SplashActivity a) {
		// Stores the activity to initialize once the delay ends.
		this.activity = a;
	}

	/** {@inheritDoc} */
	public final void run() {
		activity.init();
	}
}
