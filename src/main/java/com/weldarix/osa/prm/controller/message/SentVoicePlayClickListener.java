package com.weldarix.osa.prm.controller.message;

import android.view.View;

import com.weldarix.osa.prm.activities.R;

/**
 * Plays the voice of a sent row; rows without the sent play button are ignored.
 */
final class SentVoicePlayClickListener implements View.OnClickListener {
	private ChatMsgAdapter chatAdapter;

	@Override
	public final void onClick(View v) {
		View iv = v.findViewById(R.id.btnSentVoicePlay);
		if(iv != null){
			chatAdapter.onVoiceButtonClick(iv, 3);
		}
	}

	SentVoicePlayClickListener(ChatMsgAdapter chatMsgAdapter) {
		chatAdapter = chatMsgAdapter;
	}
}
