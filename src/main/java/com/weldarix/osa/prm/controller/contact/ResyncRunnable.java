package com.weldarix.osa.prm.controller.contact;

/**
 * A runnable which triggers contacts synchronization after short time (1
 * seconds).
 * 
 */
final class ResyncRunnable implements Runnable {

	private SyncContactTask task;

	/**
	 * constructor of ResyncRunnable.
	 * 
	 * @param task
	 *            the SyncContactTask to call in
	 */
	ResyncRunnable(SyncContactTask task) {
		this.task = task;
	}

	public final void run() {
		// Checking the flag lets a stop request end the repeated one-second syncs.
		if (task.owner.syncing) {
			task.owner.startSync(true);
		}
	}
}
