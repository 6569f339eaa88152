package com.weldarix.osa.prm.controller.message;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.controls.ButtonWaveView;

// 语音消息ViewHolder
final class VoiceViewHolder2 extends BaseViewHolder {
    RelativeLayout container;
    ImageView statusIcon;
    ImageView avatar;
    TextView timeText;
    ButtonWaveView waveView;
    /**
     * Holds the owning adapter for this row. It is set only by the constructor.
     */
    private ChatMsgAdapter adapter;

    VoiceViewHolder2(ChatMsgAdapter chatMsgAdapter) {
        super(chatMsgAdapter);
        adapter = chatMsgAdapter;
    }
}
