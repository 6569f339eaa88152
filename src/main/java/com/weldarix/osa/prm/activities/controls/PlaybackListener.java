/*
 * Callback that WaveView calls from onDraw once the progress passes its last bar.
 */
package com.weldarix.osa.prm.activities.controls;

public interface PlaybackListener {
	public void onFinished();
}
