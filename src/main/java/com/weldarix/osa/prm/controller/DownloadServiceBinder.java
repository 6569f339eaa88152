/*
 * Binder holding the PrmDownloadService instance passed to its constructor.
 */
package com.weldarix.osa.prm.controller;

import android.os.Binder;

public final class DownloadServiceBinder extends Binder {
	private PrmDownloadService service;

	public DownloadServiceBinder(PrmDownloadService service) {
		this.service = service;
	}
}
