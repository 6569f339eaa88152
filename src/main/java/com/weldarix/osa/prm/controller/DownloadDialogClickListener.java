/*
 * Handles the upgrade prompt's button using PrmDownloadService's shared static flags: it finishes,
 * starts the download, shows progress, or reports failure.
 */
package com.weldarix.osa.prm.controller;

import android.content.DialogInterface;

final class DownloadDialogClickListener implements DialogInterface.OnClickListener{
	@Override
	public final void onClick(DialogInterface dialog, int which)
	  {
		// A file state of 1 takes the same path DownloadRunnable uses for completion, so no
		// download starts.
		if (PrmDownloadService.newVersion.getFileState() == 1){
			PrmDownloadService.finishUpgrade(false);
			return;
		}
		
		// The download service starts whenever external storage is present, whether or not the
		// update is forced.
		if (!PrmDownloadService.sdCardMissing)
			PrmDownloadService.startUpdateService();
		if (PrmDownloadService.mustUpdate){
			// A forced update without storage ends as a failed download with code -1, and
			// otherwise shows the progress dialog.
			if(PrmDownloadService.sdCardMissing)
				PrmDownloadService.onDownloadFinished(false, -1);
			else
				PrmDownloadService.showProgressDialog();
		}else if (PrmDownloadService.sdCardMissing && (!PrmDownloadService.oldFileFound)){
			// An optional update with no storage and no earlier file also ends as a failure.
			PrmDownloadService.onDownloadFinished(false, -1);
		}
	    
	  }
}
