/*
 * Tapping any row of the chat list opens the text input; position and id are ignored, so every row
 * behaves alike.
 */
package com.weldarix.osa.prm.activities;

import android.view.View;
import android.widget.AdapterView;

final class ChatItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    private ChatActivity chatActivity;

    ChatItemClickListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View clickedView,
            int position, long id) {
        chatActivity.showTextInput();
    }
}
