package com.weldarix.osa.prm.activities;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

/**
 * Keeps a layout together with its original background and an index given by the caller, so the
 * background can be restored later.
 */
final class LinearLayoutHolder {
    private UserSettingActivitiy localAdapter;
    int index;
    LinearLayout layout;
    Drawable background;

    public LinearLayoutHolder(UserSettingActivitiy paramAdapter, LinearLayout paramInt,
            int paramDrawable) {
        this.layout = null;
        this.background = null;
        this.localAdapter = paramAdapter;
        this.index = paramDrawable;
        this.background = paramInt.getBackground();
        this.layout = paramInt;
    }
}
