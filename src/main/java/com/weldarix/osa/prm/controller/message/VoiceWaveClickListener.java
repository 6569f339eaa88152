package com.weldarix.osa.prm.controller.message;

import android.view.View;

import com.weldarix.osa.prm.activities.controls.WaveClickListener;

/**
 * Forwards wave clicks to the adapter with mode 3; a null view is ignored.
 */
final class VoiceWaveClickListener implements WaveClickListener {
	@Override
	public final void onWaveClick(View view) {
		// A click with no view is dropped here and is not passed on as mode 3.
		if (view != null)
			chatAdapter.onVoiceButtonClick(view, 3);
	}

	private ChatMsgAdapter chatAdapter;

	VoiceWaveClickListener(ChatMsgAdapter adapter) {
		chatAdapter = adapter;
	}
}
