/*
 * Toggles the call button bar: a visible bar is hidden and the more button gets its normal icon;
 * otherwise the bar is shown and the button switches to more_on.
 */
package com.weldarix.osa.prm.activities;

import android.view.View;

final class MoreButtonToggleListener implements View.OnClickListener {
    private ChatActivity chatActivity;

    MoreButtonToggleListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public final void onClick(View clickedView) {
        // With no session the tap does nothing.
        if (chatActivity.session != null) {
            if (chatActivity.callButtonBar.getVisibility() == View.VISIBLE) {
                chatActivity.callButtonBar.setVisibility(View.GONE);
                chatActivity.operatButton.setImageResource(R.drawable.operat_button);
            } else {
                chatActivity.callButtonBar.setVisibility(View.VISIBLE);
                chatActivity.operatButton
                        .setImageResource(R.drawable.more_on);
            }
        }
    }
}
