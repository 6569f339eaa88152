/*
 * Forwards play-button clicks to the owner's WaveClickListener, which must be set before setAudio
 * makes the button clickable.
 */
package com.weldarix.osa.prm.activities.controls;

import android.view.View;

final class PlayButtonClickHandler implements View.OnClickListener {
	private ButtonWaveView owner;

	PlayButtonClickHandler(ButtonWaveView owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.waveClickListener.onWaveClick(owner);
	}
}
