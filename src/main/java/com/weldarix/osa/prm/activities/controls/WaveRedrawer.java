/*
 * Ticker that redraws the wave every intervalMs while playing is set. Clearing playing ends the
 * loop after the current run.
 */
package com.weldarix.osa.prm.activities.controls;

final class WaveRedrawer implements Runnable {
	private WaveView wave;
	
	WaveRedrawer(WaveView wave) {
		this.wave = wave;
	}
	
	@Override
	public final void run() {
		if (!wave.animating) {
			wave.invalidate();
		}
		if (wave.playing) {
			wave.handler.postDelayed(this, wave.intervalMs);
		}
	}
}
