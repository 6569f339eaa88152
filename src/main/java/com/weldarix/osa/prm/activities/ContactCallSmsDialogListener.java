/*
 * Acts on the call-or-message choice from a contact detail dialog, using the number the activity
 * stored in selectedNumber before the list was shown.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class ContactCallSmsDialogListener implements DialogInterface.OnClickListener {

    private ContactDetailActivity activity;

    ContactCallSmsDialogListener(ContactDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 0 starts a phone call to the number and index 1 opens a message composer addressed
        // to it; any other index does nothing.
        switch (which) {
            case 0:
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + this.activity.selectedNumber));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.activity.startActivity(intent);
                break;

            case 1:
                final Uri smsUri = Uri.parse("smsto:" + this.activity.selectedNumber);
                final Intent smsIntent = new Intent("android.intent.action.SENDTO", smsUri);
                this.activity.startActivity(smsIntent);
                break;

        }
    }
}
