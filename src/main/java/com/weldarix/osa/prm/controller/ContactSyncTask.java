/*
 * Runs the contact sync that ContactObserver delayed, then clears syncEnabled so that the next
 * change can schedule another sync.
 */
package com.weldarix.osa.prm.controller;

import com.weldarix.osa.prm.core.log.Logger;

final class ContactSyncTask
		implements Runnable
{

	@Override
	public final void run()
	{
		Logger.logInfo("StartRegisterContact Contact onChange start sync");
		this.observer.registerer.contactsSyncer.startSync(true);
		this.observer.registerer.syncEnabled = false;
	}

	ContactSyncTask(ContactObserver contactobserver)
	{
		observer = contactobserver;
	}

	private ContactObserver observer;
}
