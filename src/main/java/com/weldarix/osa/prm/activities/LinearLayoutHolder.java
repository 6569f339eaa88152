package com.weldarix.osa.prm.activities;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

/**
 * Keeps a layout together with its original background and the highlight drawable given by the
 * caller, so the background can be restored later.
 */
final class LinearLayoutHolder {
    private UserSettingActivitiy hostActivity;
    int highlightResId;
    LinearLayout layout;
    Drawable background;

    public LinearLayoutHolder(UserSettingActivitiy settingActivity, LinearLayout rowLayout,
            int highlightResId) {
        this.layout = null;
        this.background = null;
        this.hostActivity = settingActivity;
        this.highlightResId = highlightResId;
        this.background = rowLayout.getBackground();
        this.layout = rowLayout;
    }
}
