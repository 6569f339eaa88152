/*
 * Dialog button listener that does nothing on click; the button's default dismissal still closes
 * the dialog.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;

final class NoOpActivityDialogListener implements DialogInterface.OnClickListener {

    private ActivityBase activity;

    NoOpActivityDialogListener(ActivityBase activty) {
        this.activity = activty;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
