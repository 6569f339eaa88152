package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.view.View;

/**
 * Opens the emoticon picker; the chosen emoticon comes back through the result for
 * emoticonRequestCode.
 */
final class EmoticonPickListener implements View.OnClickListener {
    private ChatActivity chatActivity;

    EmoticonPickListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public final void onClick(View clickedView) {
        chatActivity.hideKeyboard();
        Intent pickerIntent = new Intent(chatActivity, EmoticonDialog.class);
        chatActivity.startActivityForResult(pickerIntent,
                chatActivity.emoticonRequestCode);
        // The call bar is hidden after the picker starts, so it is closed when the user returns.
        chatActivity.hideCallBar();
    }
}
