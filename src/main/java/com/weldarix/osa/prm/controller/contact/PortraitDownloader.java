package com.weldarix.osa.prm.controller.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads cached portraits from disk on its own thread and reports contacts that need a download to
 * the handler.
 */
public final class PortraitDownloader extends Thread {

	private ArrayList items;

	private PortraitManager manager;

	private boolean cancelled;

	public PortraitDownloader(PortraitManager manager) {
		this.manager = manager;
	}

	public final void cancel() {
		cancelled = true;
	}

	public final void setItems(List all) {
		// Copies the list so later changes by the caller do not change this loop.
		items = new ArrayList(10);
		items.addAll(all);
	}

	public final void run() {
		for (int i = 0; i < items.size(); i++) {
			// Cancellation is checked only between items, and no finish message is sent after it.
			if (cancelled) {
				items = null;

				return;
			}

			String filename = FileManager.getPortraitFolderPath()
					+ ((ContactInfo) items.get(i)).getCuid();
			boolean exist = FileManager.fileExists(filename);

			if (exist) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(filename, options);
				// The size argument here is larger than the 4761 used for downloaded portraits.
				options.inSampleSize = Utility.calculateInSampleSize(options,
						10000);
				options.inJustDecodeBounds = false;

				try {
					Bitmap bitmap = BitmapFactory.decodeFile(filename, options);

					if (bitmap != null) {
						((ContactInfo) items.get(i)).setPhoto(bitmap);
					} else {
						Logger.logInfo("BitmapFactory.decodeFile error");
					}
				} catch (OutOfMemoryError e) {
					// Do nothing
				}
			} else {
				Bitmap defaultBit = BitmapFactory.decodeResource(
						PrmService.getInstance().getResources(),
						R.drawable.default_icon);

				((ContactInfo) items.get(i)).setPhoto(defaultBit);
			}

			ContactInfo contactInfo = (ContactInfo) items.get(i);

			// The same rule PortraitManager.rebuildQueue uses to decide which portraits to
			// download.
			if ((contactInfo.isUpdatedPortrait() && contactInfo.getShow() > 0)
					|| (!exist && contactInfo.getCrc() != 0 && contactInfo
							.getShow() > 0)) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = items.get(i);
				manager.handler.sendMessage(msg);
			}
		}

		// Always sent after a complete pass, so the buddy manager is told that portraits have
		// finished loading.
		Message msg = new Message();
		msg.what = 2;
		manager.handler.sendMessage(msg);

		items = null;
	}
}
