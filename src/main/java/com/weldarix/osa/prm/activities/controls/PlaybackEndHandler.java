/*
 * Receives WaveView's end-of-playback callback and puts the owner into the stopped state with the
 * play icon, the same result as setState(-1).
 */
package com.weldarix.osa.prm.activities.controls;

import com.weldarix.osa.prm.activities.R;

final class PlaybackEndHandler implements PlaybackListener {
	private ButtonWaveView owner;

	PlaybackEndHandler(ButtonWaveView owner) {
		this.owner = owner;
	}

	@Override
	public final void onFinished() {
		owner.playButton.setBackgroundResource(R.drawable.play_voice);
		owner.playing = false;
		owner.paused = false;
		owner.stopped = true;
	}

}
