package com.weldarix.osa.prm.controller.contact;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.weldarix.osa.prm.activities.ActivityStack;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.controller.account.AccountInfo;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.log.NetworkStatus;
import com.weldarix.osa.prm.core.message.PagedListArgs;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * a subclass of AsyncTask to load contacts from phone's phonebook.
 * 
 */
final class SyncContactTask extends AsyncTask {

	/**
	 * The owner supplies the shared synced-key set and the pending request queue.
	 */
	final ContactSyncManager owner;

	private Boolean forceSync;

	/**
	 * constructor of SyncContactTask.
	 * 
	 * @param manager
	 *            owner of SyncContactTask
	 */
	SyncContactTask(ContactSyncManager manager) {
		this(manager, (byte) 0);
	}

	/**
	 * private constructor of SyncContactTask.
	 * 
	 * @param manager
	 *            owner of SyncContactTask
	 */
	private SyncContactTask(ContactSyncManager manager, byte b) {
		owner = manager;
	}

	/**
	 * load contacts from phone book.
	 * 
	 * @param force
	 *            force flag of this sync
	 * @return list of contacts to synchronize
	 */
	private ArrayList syncContacts(Boolean... force) {
		Logger.logInfo("SyncContactManager.doInBackground()");

		ArrayList list;
		boolean syncAll;
		HashSet contacts;

		// Only the first argument is read; executing with no argument throws.
		forceSync = force[0];

		contacts = new HashSet(20);

		boolean keysEmpty;

		synchronized (owner.syncedKeys) {
			keysEmpty = owner.syncedKeys.isEmpty();
		}

		// When nothing has been synced in this session, the upload cache decides whether a full
		// phonebook sync is needed.
		if (keysEmpty) {
			owner.syncSender.loadCache(contacts);

			if (contacts.isEmpty()) {
				syncAll = true;
			} else {
				syncAll = false;
			}
		} else {
			synchronized (owner.syncedKeys) {
				contacts.addAll(owner.syncedKeys);

				syncAll = false;
			}
		}

		if (syncAll) {
			list = owner.syncAllPhonebook(contacts);
		} else {
			list = owner.syncAddedPhonebook(contacts);
		}

		// Keys found in this run are added, so the next run does an incremental sync.
		synchronized (owner.syncedKeys) {
			owner.syncedKeys.addAll(contacts);
		}

		Logger.logInfo("SyncContactManager.doInBackground() end");

		return list;
	}

	protected final Object doInBackground(Object[] params) {
		return syncContacts((Boolean[]) params);
	}

	protected final void onPostExecute(Object result) {
		Logger.logInfo("SyncContactManager.onPostExecute()");

		ArrayList list = (ArrayList) result;

		if ((list != null) && !list.isEmpty()) {
			int pageSize;

			// Pages are 100 numbers on Wi-Fi and 30 otherwise; for example, 250 numbers on Wi-Fi
			// give pages of 100, 100 and 50.
			if (NetworkStatus.isWifiConnected(PrmService.getInstance())) {
				pageSize = 100;
			} else {
				pageSize = 30;
			}

			// The toast appears only for more than 10 numbers and only while the app is in the
			// foreground.
			if (list.size() > 10 && !ActivityStack.getInstance().isInBackground()) {
				Toast toast = Toast.makeText(PrmService.getInstance()
						.getApplicationContext(), "正在匹配联系人...", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			boolean empty;

			// Measured before the new pages are added; only an idle queue submits here, otherwise
			// the queue in progress keeps submitting.
			if (owner.pendingRequests.size() == 0) {
				empty = true;
			} else {
				empty = false;
			}

			for (int i = 0; i < list.size() / pageSize; i++) {
				ArrayList phonebook = new ArrayList(list.subList(pageSize
						* i, pageSize * (i + 1)));

				owner.pendingRequests.add(phonebook);
			}

			if (list.size() % pageSize != 0) {
				int j = pageSize * (list.size() / pageSize);
				ArrayList phonebook = new ArrayList(list.subList(j, list
						.size()));

				owner.pendingRequests.add(phonebook);
			}

			if (empty) {
				AccountInfo info = PrmService.getInstance().getAccountManager()
						.getAccountCache();

				PagedListArgs data = new PagedListArgs(
						info.getContactVersion(), info.getSchemaVersion(),
						(ArrayList) owner.pendingRequests.get(0));

				Logger.logInfo("up buddylist is verion = "
						+ info.getContactVersion());

				// update buddy list with given PagedListArgs object's
				// pagedList.
				PrmEngine.getInstance().syncContactList(data);
			}
		} else if (!forceSync) {
			AccountInfo info = PrmService.getInstance().getAccountManager()
					.getAccountCache();

			Logger.logInfo("up buddylist is null, verion = "
					+ info.getContactVersion());

			PagedListArgs data = new PagedListArgs(info.getContactVersion(),
					info.getSchemaVersion(), null);

			PrmEngine.getInstance().syncContactList(data);
		}

		// trigger contacts synchronization continuously after short time.
		Handler handler = new Handler();

		// Schedules another sync one second later; ResyncRunnable runs it only while the owner's
		// syncing flag is still set.
		handler.postDelayed(new ResyncRunnable(this), 1000L);
	}

	protected final void onPreExecute() {
		owner.syncing = false;
	}
}
