package com.weldarix.osa.prm.activities;

/**
 * This class is the runnable which runs the showPage of the splash activity again.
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
		// Stores the activity whose showPage runs when this runnable is posted.
		this.activity = a;
	}

	/** {@inheritDoc} */
	public final void run() {
		// Runs the activity's showPage on whatever thread posts this runnable.
		activity.showPage();
	}
}
