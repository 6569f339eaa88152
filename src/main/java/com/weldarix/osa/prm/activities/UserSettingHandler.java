/*
 * Handles the result message of a portrait update on the settings screen. A what of 1 with arg1 of
 * 1 applies and saves the new portrait and shows success; what 1 with any other arg1 only reloads
 * the portrait; any other what restores the saved portrait bytes and shows an error.
 */
package com.weldarix.osa.prm.activities;

import android.os.Handler;
import android.os.Message;

final class UserSettingHandler extends Handler {

    private UserSettingActivitiy activity;

    UserSettingHandler(UserSettingActivitiy activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

        String msgText = null;
        if (msg.what == 1) {
            if (msg.arg1 == 1) {
                // success
                msgText = this.activity.getString(R.string.setting_head_ok);
                if (this.activity.portrait != null) {
                    this.activity.applyPortrait(this.activity.portrait, false);
                    this.activity.service.getAccountManager().saveAccount();
                }
            } else {
                // reload portrait
                this.activity.reloadPortrait();
                // Returns early, so the message, progress dismissal and listener registration
                // below are skipped on this path.
                return;
            }
        } else {
            msgText = this.activity.getString(R.string.setting_head_error);
            // restore account bytes
            this.activity.service.getAccountManager().getAccountCache()
                    .setUserOrTrait(this.activity.portraitBytes);
        }
        this.activity.showMessage(msgText);
        this.activity.dismissProgress();
        this.activity.registerSessionListener();
    }
}
