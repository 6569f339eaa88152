/*
 * Highlights a contact detail row while a finger is down or moving on it, and clears the
 * background on any other touch action.
 */
package com.weldarix.osa.prm.activities;

import android.view.MotionEvent;
import android.view.View;

final class ContactItemTouchListener implements View.OnTouchListener {

    private ContactDetailActivity activity;

    ContactItemTouchListener(ContactDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View root = v.findViewById(R.id.contactdetail_item_root);
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            root.setBackgroundResource(R.drawable.contact_detail_bg_hl);
        } else {
            root.setBackgroundResource(0);
        }
        // Returns false so the event is not consumed and click handling still runs.
        return false;
    }
}
