package com.weldarix.osa.prm.controller.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.message.TimeoutArgs;
import com.weldarix.osa.prm.core.request.PortraitRequest;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a FIFO queue of contacts whose portraits need downloading; only the head is ever in
 * flight.
 */
public final class PortraitManager {

	List pending = new ArrayList(10);

	Handler handler;

	private boolean downloading;

	private PortraitDownloader downloader;

	public final void clear() {
		Logger.logInfo("PortraitManager.clearPortrait()");

		if (downloader != null) {
			downloader.cancel();
		}

		pending.clear();

		downloading = false;
	}

	public final void enqueue(ContactInfo contact) {
		pending.add(contact);
		downloadNext();
	}

	public final void handleDownload(PortraitRequest request) {
		Logger.logInfo("PortraitManager.handleDownloadPortrait()");

		// A reply with nothing pending is logged and dropped.
		if (pending.isEmpty()) {
			Logger.logError("GetPortrait is error");

			return;
		}

		// Only the head's request is in flight. A late reply to a request that rebuildQueue or clear
		// dropped is for another contact, and is ignored.
		ContactInfo contactInfo = (ContactInfo) pending.get(0);
		if (((TimeoutArgs) request.getExtra()).getCuid() != contactInfo.getCuid()) {
			return;
		}
		if (request.getErrorCode() == -1) {
			Logger.logError("GetPortrait is error");
		} else {
			Logger.logInfo("GetPortrait. cuid = " + contactInfo.getCuid());

			if (request.getPortraitData() != null) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// First decodes bounds only, to choose a sample size before the full decode.
					options.inJustDecodeBounds = true;

					BitmapFactory.decodeByteArray(request.getPortraitData(), 0,
							request.getPortraitData().length, options);
					options.inSampleSize = Utility.calculateInSampleSize(
							options, 4761);
					options.inJustDecodeBounds = false;

					Bitmap bitmap = BitmapFactory.decodeByteArray(
							request.getPortraitData(), 0,
							request.getPortraitData().length, options);

					if (bitmap != null) {
						contactInfo.setPhoto(bitmap);
						contactInfo.setUpdatedPortrait(false);
						contactInfo.setCrc(request.getPortraitId());

						PrmService.getInstance().getBuddyManager()
								.onContactUpdated(contactInfo);
					} else {
						Logger.logInfo("BitmapFactory.decodeFile error");
					}
				} catch (Exception e) {
					Logger.logInfo("BitmapFactory.decodeByteArray error:"
							+ e.getMessage());
				}
			} else {
				Logger.logError("GetPortrait is error no image");
			}
		}

		// The head is removed even when the download fails, so a failed portrait is not retried
		// here.
		pending.remove(0);
		downloading = false;

		downloadNext();

		// The image bytes are written to disk even when decoding failed, as long as data arrived.
		if (request.getPortraitData() != null) {
			short cuid = contactInfo.getCuid();

			FileManager.deletePortraitFile("" + cuid);
			FileManager.writePortraitFile("" + cuid,
					request.getPortraitData());
		}
	}

	public final void start(List items) {
		handler = new PortraitHandler(this);

		downloader = new PortraitDownloader(this);
		downloader.setItems(items);
		downloader.start();
	}

	public final void downloadNext() {
		if (!downloading) {
			if (!pending.isEmpty()) {
				Logger.logInfo("start download Portrait start");

				// Without a portrait folder nothing is submitted; the queue stays as it is until
				// the next call.
				boolean flag = FileManager.createPortraitFolder();

				if (flag) {
					downloading = true;

					TimeoutArgs args = new TimeoutArgs(
							((ContactInfo) pending.get(0)).getCuid());

					PrmEngine.getInstance().getPortrait(args);
				} else {
					Logger.logInfo("start download Portrait no sdcard");
				}
			}
		}
	}

	/**
	 * Applies the same queue rule as PortraitDownloader: the portrait is marked updated, or a crc
	 * is set but no file exists yet, and show is positive.
	 */
	public final void rebuildQueue(List items) {
		clear();

		for (int i = 0; i < items.size(); i++) {
			boolean fileexists = FileManager.fileExists(FileManager
					.getPortraitFolderPath()
					+ ((ContactInfo) items.get(i)).getCuid());

			ContactInfo contactinfo = (ContactInfo) items.get(i);

			if ((contactinfo.isUpdatedPortrait() && contactinfo.getShow() > 0)
					|| (!fileexists && contactinfo.getCrc() != 0 && contactinfo
							.getShow() > 0)) {
				enqueue((ContactInfo) items.get(i));
			}
		}
	}
}
