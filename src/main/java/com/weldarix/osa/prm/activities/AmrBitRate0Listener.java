/*
 * Click handler that saves AMR bitrate setting 0 and then updates the activity's bitrate selection
 * display to match.
 */
package com.weldarix.osa.prm.activities;

import android.view.View;

final class AmrBitRate0Listener implements View.OnClickListener {

    private AmrBitRateActivity activity;

    AmrBitRate0Listener(AmrBitRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.settings.setAmrBitrate(0);
        this.activity.updateBitRateSelection(0);
    }

}
