package com.weldarix.osa.prm.controller.message;

import android.view.View;

import com.weldarix.osa.prm.activities.controls.WaveClickListener;

/**
 * Forwards wave clicks to the adapter with mode 3; a null view is ignored.
 */
final class SentVoiceWaveClickListener implements WaveClickListener {
	@Override
	public final void onWaveClick(View brighten) {
		if (brighten != null)
			chatAdapter.onVoiceButtonClick(brighten, 3);
	}

	private ChatMsgAdapter chatAdapter;

	SentVoiceWaveClickListener(ChatMsgAdapter adapter) {
		chatAdapter = adapter;
	}
}
