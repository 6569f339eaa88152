package com.weldarix.osa.prm.controller.message;

import android.view.View;
import android.widget.ImageView;

/**
 * View references for an image message row, tied to the adapter passed in.
 */
final class ImageViewHolder extends BaseViewHolder {
    View bubble;
    ImageView image;
    private ChatMsgAdapter adapter;

    ImageViewHolder(ChatMsgAdapter chatMsgAdapter) {
        super(chatMsgAdapter);
        adapter = chatMsgAdapter;
    }
}
