/*
 * Leaves the contact detail screen and opens the chat with that contact, passing contactCuid as
 * the cuid extra.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.view.View;

final class OpenChatListener implements View.OnClickListener {

    private ContactDetailActivity activity;

    OpenChatListener(ContactDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // finish() only marks the activity to close, so it can still build and start the intent
        // afterwards.
        this.activity.finish();
        Intent intent = new Intent(this.activity, ChatActivity.class);
        intent.putExtra("cuid", this.activity.contactCuid);
        activity.startActivity(intent);
    }
}
