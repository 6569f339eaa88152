/*
 * Holds the view references for one received voice message row (layout container, unread flag
 * image, avatar, duration text and wave view), plus the adapter the holder was built with.
 */
package com.weldarix.osa.prm.controller.message;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.controls.ButtonWaveView;

// 语音消息ViewHolder
final class ReceivedVoiceHolder extends BaseViewHolder {
    RelativeLayout container;
    ImageView unreadFlag;
    ImageView avatar;
    TextView durationText;
    ButtonWaveView waveView;
    private ChatMsgAdapter adapter;

    ReceivedVoiceHolder(ChatMsgAdapter chatMsgAdapter) {
        super(chatMsgAdapter);
        adapter = chatMsgAdapter;
    }
}
