package com.weldarix.osa.prm.activities;

/**
 * This class is the runnable which runs the init of the splash activity.
 */
final class SplashInitRunnable implements Runnable {
	
	/** The owner activity. */
	private SplashActivity activity;

	/**
	 * Instantiates a new splash screen runnable.
	 * 
	 * @param a
	 *            the activity
	 */
	SplashInitRunnable(SplashActivity a) {
		// Stores the activity whose init runs when this runnable is posted.
		this.activity = a;
	}

	/** {@inheritDoc} */
	public final void run() {
		// Runs the activity's init on whatever thread posts this runnable.
		activity.init();
	}
}
