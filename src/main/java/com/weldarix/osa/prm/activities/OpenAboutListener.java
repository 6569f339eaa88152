/*
 * Click handler on the user settings screen that starts AboutActivity, leaving the settings screen
 * on the back stack.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.view.View;

final class OpenAboutListener implements View.OnClickListener {

    private UserSettingActivitiy activity;

    OpenAboutListener(UserSettingActivitiy activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.activity, AboutActivity.class);
        this.activity.startActivity(intent);
    }
}
