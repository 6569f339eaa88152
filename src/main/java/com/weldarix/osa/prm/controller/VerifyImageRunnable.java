/*
 * Runnable that EnrollManager.getVerifyImage posts to repeat that same call after a three-second
 * delay.
 */
package com.weldarix.osa.prm.controller;

final class VerifyImageRunnable implements Runnable {
	private EnrollManager enrollManager;

	VerifyImageRunnable(EnrollManager enrollManager) {
		this.enrollManager = enrollManager;
	}

	@Override
	public final void run() {
		enrollManager.getVerifyImage();
	}
}
