/*
 * Opens the avatar menu: a dialog listing two string resources, whose picks go to the activity's
 * dialogClickListener, plus a close button handled by AvatarMenuCancelListener.
 */
package com.weldarix.osa.prm.activities;

import android.app.AlertDialog;
import android.view.View;

final class AvatarMenuClickListener implements View.OnClickListener {

    private UserSettingActivitiy activity;

    AvatarMenuClickListener(UserSettingActivitiy activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Item order matters, since index 0 and 1 reach dialogClickListener as the which value.
        String items[] = {
                this.activity.getString(R.string.mycard_menu_1),
                this.activity.getString(R.string.mycard_menu_2) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setItems(items, this.activity.dialogClickListener).create();
        builder.setNegativeButton(this.activity.getString(R.string.close),
                new AvatarMenuCancelListener(this));
        builder.show();
    }
}
