/*
 * Sends the Typing chat state on every key event on the watched view, then returns false so the
 * event is not consumed and the view still handles the key.
 */
package com.weldarix.osa.prm.activities;

import android.view.KeyEvent;
import android.view.View;

import com.weldarix.osa.prm.core.model.ChatState;

final class ChatKeyListener implements View.OnKeyListener {
    private ChatActivity chatActivity;

    ChatKeyListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public final boolean onKey(View view, int keyCode,
            KeyEvent event) {
        chatActivity.sendTypingState(ChatState.Typing);
        return false;
    }
}
