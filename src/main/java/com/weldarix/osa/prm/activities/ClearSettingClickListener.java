/*
 * Asks before clearing settings: the confirmation text is the clearsetting string with the cached
 * account phone number formatted in, and OK and cancel go to ClearSettingOkListener and
 * ClearSettingCancelListener.
 */
package com.weldarix.osa.prm.activities;

import android.app.AlertDialog;
import android.view.View;

final class ClearSettingClickListener implements View.OnClickListener {

    final UserSettingActivitiy activity;

    ClearSettingClickListener(UserSettingActivitiy activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
        // Needs the service bound and its account cache present, since the number is read from
        // them when the dialog is built.
        alert.setMessage(String.format(this.activity.getString(R.string.clearsetting), this.activity.service.getAccountManager().getAccountCache()
                .getTelNum()));
        alert.setPositiveButton(this.activity.getString(R.string.ok),
                new ClearSettingOkListener(this));
        alert.setNegativeButton(this.activity.getString(R.string.cancle),
                new ClearSettingCancelListener(this));
        alert.show();
    }
}
