/*
 * Leaves the chat for the main screen, hiding the soft keyboard first and passing MainActivity the
 * extra "mainactivity" with value 2.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.view.View;

final class OpenMainActivityListener implements View.OnClickListener {
    private ChatActivity chatActivity;

    OpenMainActivityListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public final void onClick(View clickedView) {
        chatActivity.hideKeyboard();
        Intent mainIntent = new Intent(chatActivity, MainActivity.class);
        // CLEAR_TOP plus SINGLE_TOP, so an existing MainActivity is reused.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With SINGLE_TOP, a reused MainActivity receives this extra through onNewIntent rather
        // than onCreate.
        mainIntent.putExtra("mainactivity", 2);
        chatActivity.startActivity(mainIntent);
    }
}
