/*
 * Click handler that saves AMR bitrate setting 4, then refreshes the activity's bitrate selection
 * display to that value.
 */
package com.weldarix.osa.prm.activities;

import android.view.View;

final class AmrBitRate4Listener implements View.OnClickListener {

    private AmrBitRateActivity activity;

    AmrBitRate4Listener(AmrBitRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.settings.setAmrBitrate(4);
        this.activity.updateBitRateSelection(4);
    }

}
