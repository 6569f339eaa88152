package com.weldarix.osa.prm.controller.message;

import android.view.View;

import com.weldarix.osa.prm.activities.R;

/**
 * Plays the voice of the row that was clicked; rows without a play button are ignored.
 */
final class VoicePlayClickListener implements View.OnClickListener {
	private ChatMsgAdapter chatAdapter;

	@Override
	public final void onClick(View v) {
		View iv = v.findViewById(R.id.btnVoicePlay);
		
		if(iv != null)
			chatAdapter.onVoiceButtonClick(iv, 3);
	}

	VoicePlayClickListener(ChatMsgAdapter chatMsgAdapter) {
		chatAdapter = chatMsgAdapter;
	}
}
