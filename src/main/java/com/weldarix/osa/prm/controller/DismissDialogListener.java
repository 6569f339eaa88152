/*
 * Dialog button handler whose only action is to dismiss the dialog it belongs to.
 */
package com.weldarix.osa.prm.controller;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener{
	@Override
	public final void onClick(DialogInterface dialog, int which)
	  {
	    dialog.dismiss();
	  }
}
