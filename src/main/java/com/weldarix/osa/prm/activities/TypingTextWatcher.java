/*
 * Reports a Typing chat state through the chat activity each time the input text changes; the
 * other two watcher callbacks are empty.
 */
package com.weldarix.osa.prm.activities;

import android.text.Editable;
import android.text.TextWatcher;

import com.weldarix.osa.prm.core.model.ChatState;

final class TypingTextWatcher implements TextWatcher {

    private ChatActivity activity;

    TypingTextWatcher(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on every change, including programmatic ones such as clearing the field.
        this.activity.sendTypingState(ChatState.Typing);
    }
}
