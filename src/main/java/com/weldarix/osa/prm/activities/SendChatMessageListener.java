/*
 * Sends the chat input as a text message: empty input shows a notice, otherwise the call bar is
 * hidden, the text is sent on the current session, the field is cleared and the session list
 * refreshed.
 */
package com.weldarix.osa.prm.activities;

import android.view.View;

import com.weldarix.osa.prm.utils.StringUtils;

final class SendChatMessageListener implements View.OnClickListener {

    private ChatActivity activity;

    SendChatMessageListener(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public void onClick(View view) {
        String inputText = activity.editText.getText().toString();
        if (StringUtils.isEmpty(inputText)) {
            activity.showMessage(activity.getString(R.string.chat_input_empty_msg));
            return;
        }

        // With no session the input is left as it is and nothing is sent.
        if (activity.session != null) {
            activity.hideCallBar();
            activity.session.sendTextMessage(activity.editText.getText().toString());
            activity.editText.setText("");
            activity.service.getSessionManager().refreshSessions();
        }
    }
}
