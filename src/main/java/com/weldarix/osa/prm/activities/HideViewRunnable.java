/*
 * Runnable that makes the chat activity's message info view invisible, keeping its layout space,
 * when run.
 */
package com.weldarix.osa.prm.activities;

import android.view.View;

final class HideViewRunnable implements Runnable {

    private ChatActivity activity;

    HideViewRunnable(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.msgInfoView.setVisibility(View.INVISIBLE);
    }

}
