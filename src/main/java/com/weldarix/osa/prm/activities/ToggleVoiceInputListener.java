/*
 * Switches the chat to text entry: hides the call bar and the status bar, shows the input bar and
 * opens the soft keyboard.
 */
package com.weldarix.osa.prm.activities;

import android.view.View;

final class ToggleVoiceInputListener implements View.OnClickListener {
    private ChatActivity chatActivity;

    ToggleVoiceInputListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public final void onClick(View clickedView) {
        chatActivity.hideCallBar();
        chatActivity.statusBar.setVisibility(View.GONE);
        chatActivity.inputBar.setVisibility(View.VISIBLE);
        chatActivity.showKeyboard();
    }
}
