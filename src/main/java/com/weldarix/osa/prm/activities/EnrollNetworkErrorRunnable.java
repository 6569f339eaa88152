package com.weldarix.osa.prm.activities;

import com.weldarix.osa.prm.callback.EnrollStatus;

/** This class is for checking the current register status and change accordingly. */
final class EnrollNetworkErrorRunnable implements Runnable {
	
	/** The owner activity. */
	private RegisterActivity activity;

	/**
	 * Instantiates a new enroll network error runnable.
	 * 
	 * @param a
	 *            the owner activity
	 */
	EnrollNetworkErrorRunnable(RegisterActivity a) {
		this.activity = a;
	}

	/**
	 * {@inheritDoc} 
	 * 
	 * If the enroll status is a network error, change the register status to 
	 * network error.
	 */
	public final void run() {
		// Acts only if the status is still a network error when this runs; otherwise it does
		// nothing.
		if (activity.prmService.getEnrollManager().getState() == EnrollStatus.EnrollNetWorkError) {
			activity.onStatusChanged(EnrollStatus.EnrollNetWorkError);
		}
	}
}
