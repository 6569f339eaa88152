/*
 * Highlights setting rows on touch: the row is found in the activity's highlightLayouts, gets its
 * highlight background on press, and gets the holder's saved background back on up or cancel.
 */
package com.weldarix.osa.prm.activities;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

final class UserSettingTouchListener implements View.OnTouchListener {

    private UserSettingActivitiy activity;

    UserSettingTouchListener(UserSettingActivitiy activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        LinearLayout layout = (LinearLayout) v;
        LinearLayoutHolder holder = null;
        // Rows not in the list are ignored, and only the first matching holder is used.
        for (LinearLayoutHolder item : this.activity.highlightLayouts) {
            if (item.layout == layout) {
                holder = item;
                break;
            }
        }
        if (holder != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // highlight
                layout.setBackgroundResource(holder.highlightResId);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_UP) {
                // de-highlight
                layout.setBackgroundDrawable(holder.background);
            }
        }
        // Returning false leaves the event to the row's own click handling.
        return false;
    }

}
