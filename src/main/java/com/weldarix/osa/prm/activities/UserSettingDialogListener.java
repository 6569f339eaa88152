/*
 * Handles the avatar source choice: index 0 captures a photo only when external storage is mounted
 * and otherwise shows a not-found message, and index 1 opens the picture picker. Other indices do
 * nothing.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;
import android.os.Environment;

final class UserSettingDialogListener implements DialogInterface.OnClickListener {

    private UserSettingActivitiy activity;

    UserSettingDialogListener(UserSettingActivitiy activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // Capture starts only when the state is exactly mounted; any other state, such as
                // read-only or removed, shows the error.
                if (Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED)) {
                    // use photo capture
                    this.activity.captureImage();
                } else {
                    // no sdcard -- show error
                    this.activity.showMessage(
                            this.activity.getText(R.string.sdcard_not_found)
                                    .toString());
                }
                break;

            case 1:
                // use image picker
                this.activity.selectPicture();
                break;
        }
    }
}
