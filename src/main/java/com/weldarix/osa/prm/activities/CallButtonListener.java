/*
 * Dials the chat partner's mobile number when the call button is tapped, or logs and shows a
 * not-found tip when the number fails the global phone number check.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import com.weldarix.osa.prm.core.log.Logger;

final class CallButtonListener implements View.OnClickListener {
    private ChatActivity chatActivity;

    CallButtonListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public final void onClick(View clickedView) {
        this.chatActivity.hideCallBar();
        String mobileNo = this.chatActivity.session.getMobileNumber();
        if (PhoneNumberUtils.isGlobalPhoneNumber(mobileNo)) {
            mobileNo = mobileNo.replace("-", "");
            Intent intent=new Intent("android.intent.action.CALL", Uri.parse("tel://" + mobileNo));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chatActivity.startActivity(intent);
        } else {
            Logger
                    .logError("ChatActivity.findView. imgBtnCall.onClick, can't find mobileNo");
            chatActivity.showTip(chatActivity
                    .getString(R.string.chat_not_found_mobileNo));
        }
    }
}
