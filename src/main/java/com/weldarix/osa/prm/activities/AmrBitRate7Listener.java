/*
 * Click handler that saves AMR bitrate setting 7, then refreshes the activity's bitrate selection
 * display to that value.
 */
package com.weldarix.osa.prm.activities;

import android.view.View;

final class AmrBitRate7Listener implements View.OnClickListener {

    private AmrBitRateActivity activity;

    AmrBitRate7Listener(AmrBitRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.settings.setAmrBitrate(7);
        this.activity.updateBitRateSelection(7);
    }

}
