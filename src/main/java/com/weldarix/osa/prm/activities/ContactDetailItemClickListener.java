/*
 * Reacts to a tap on a contact detail row by reading its title and value text views. Rows whose
 * title ends with the e-mail marker open a plain-text send intent addressed to the value; every
 * other row stores the value as selectedNumber and shows the contact_item_choices list, whose
 * picks go to the activity's dialogClickListener.
 */
package com.weldarix.osa.prm.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ContactDetailItemClickListener implements View.OnClickListener {

    private ContactDetailActivity activity;

    ContactDetailItemClickListener(ContactDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The clicked view must be the row LinearLayout holding both text views, or the cast
        // fails.
        LinearLayout layout = (LinearLayout) view;

        TextView titleText =
                (TextView) layout
                        .findViewById(R.id.contact_detail_item_title);

        TextView infoText =
                (TextView) layout.findViewById(R.id.contact_detail_item_info);

        String infoValue = infoText.getText().toString();
        String title = titleText.getText().toString();

        if (title.endsWith("电子邮件"))
        {
            final Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("text/plain");
            mailIntent.putExtra("subject", " ");
            mailIntent.putExtra("body", " ");
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
            { infoValue });
            this.activity.startActivity(mailIntent);
        }
        else
        {
            // Stored before the dialog opens so a choice handler can read it from the activity, as
            // ContactCallSmsDialogListener does.
            this.activity.selectedNumber = infoValue;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(R.array.contact_item_choices, this.activity.dialogClickListener).create();
            builder.setNegativeButton(this.activity.getString(R.string.close),
                    new DismissDialogListener(this));
            builder.show();
        }
    }
}
