package com.weldarix.osa.prm.controller.contact;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.log.Logger;

/**
 * Runs on the thread that created it, so the pending list is changed on that thread, not on the
 * downloader thread.
 */
final class PortraitHandler extends Handler {

	private PortraitManager manager;

	PortraitHandler(PortraitManager manager) {
		this.manager = manager;
	}

	@Override
	public final void handleMessage(Message msg) {
		// what 1 queues one contact for portrait download; what 2 signals that the loader thread
		// has finished.
		if (msg.what == 1) {
			ContactInfo contactInfo = (ContactInfo) msg.obj;

			if (contactInfo != null) {
				manager.pending.add(contactInfo);

				Logger.logInfo("handleMessage DOWNLOADPOR cuid ="
						+ contactInfo.getCuid());
			}
		} else if (msg.what == 2) {
			Logger.logInfo("handleMessage LOADPOR");

			PrmService.getInstance().getBuddyManager().notifyListChanged();
			manager.downloadNext();
		}
	}
}
