/*
 * Click handler on the user settings screen that starts StatisticActivity, leaving the settings
 * screen on the back stack.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.view.View;

final class OpenStatisticListener implements View.OnClickListener {

    private UserSettingActivitiy activity;

    OpenStatisticListener(UserSettingActivitiy activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.activity, StatisticActivity.class);
        this.activity.startActivity(intent);
    }

}
