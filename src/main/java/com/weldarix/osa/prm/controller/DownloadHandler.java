/*
 * Turns download-thread messages into PrmDownloadService calls on the handler's thread. A what of
 * 1 means success and 100 refreshes progress; any other value is passed on as a failure code.
 */
package com.weldarix.osa.prm.controller;

import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler{
	private PrmDownloadService service;

	DownloadHandler(PrmDownloadService ser){
		super();
		this.service = ser;
	}

	@Override
	public final void handleMessage(Message msg){
		if (msg.what == 1){
			PrmDownloadService.onDownloadFinished(true, 0);
		}else if (msg.what == 100){
			PrmDownloadService.refreshProgress();
		}else{
			PrmDownloadService.onDownloadFinished(false, msg.what);
		}
	}
}
