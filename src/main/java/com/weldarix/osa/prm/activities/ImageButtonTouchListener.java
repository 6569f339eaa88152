/*
 * Swaps an image button's picture on touch: the button is looked up in the activity's imageHolders
 * list, the holder's highlight resource is shown on press, and its default drawable is restored on
 * release or cancel.
 */
package com.weldarix.osa.prm.activities;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

final class ImageButtonTouchListener implements View.OnTouchListener {

    private ActivityBase activity;

    ImageButtonTouchListener(ActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageButton imageButton = (ImageButton) v;
        ImageButtonHolder holder = null;
        for (ImageButtonHolder item : this.activity.imageHolders) {
            if (item.button == imageButton) {
                holder = item;
                break;
            }
        }
        // Buttons not registered in imageHolders are left unchanged.
        if (holder != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // highlight
                imageButton.setImageResource(holder.highlightResId);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // de-highlight, also when a parent takes the touch over
                imageButton.setImageDrawable(holder.defaultDrawable);
            }
        }
        // Not consuming the event lets the button's own click handling still run.
        return false;
    }

}
