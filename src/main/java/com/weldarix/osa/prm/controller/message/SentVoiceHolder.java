/*
 * Caches the views of one sent voice row. ChatMsgAdapter.getViewBySendVoice fills them once and
 * stores the holder as that row's tag for reuse.
 */
package com.weldarix.osa.prm.controller.message;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.controls.ButtonWaveView;

/**
 * 发送语音消息holder, 提升性能
 * 
 */
final class SentVoiceHolder extends BaseViewHolder {
	// 内容
	LinearLayout contentLayout;
	
	// 状态图标
	ImageView statusImage;
	// 播放语音波形图控件
	ButtonWaveView playButton;
	// 语音时间
	TextView durationText;
	
	SentVoiceHolder(ChatMsgAdapter adapter) {
		super(adapter);
	}
}
