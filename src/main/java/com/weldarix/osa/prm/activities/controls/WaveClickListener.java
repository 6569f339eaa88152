/*
 * Callback for a press on the play button; the argument is the ButtonWaveView itself.
 */
package com.weldarix.osa.prm.activities.controls;

import android.view.View;

public interface WaveClickListener {
	public void onWaveClick(View view);
}
