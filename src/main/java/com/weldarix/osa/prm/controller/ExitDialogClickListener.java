/*
 * Exit button handler that kills the process only when the update is mandatory, and otherwise does
 * nothing.
 */
package com.weldarix.osa.prm.controller;

import android.content.DialogInterface;

final class ExitDialogClickListener implements DialogInterface.OnClickListener{
	@Override
	public final void onClick(DialogInterface dialog, int which)
	  {
	    if (PrmDownloadService.mustUpdate)
	      System.exit(0);
	  }
}
