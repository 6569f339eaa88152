package com.weldarix.osa.prm.controller.message;

import android.view.View;
import android.widget.ImageView;

/**
 * View references for a received text row, tied to the adapter passed in.
 */
final class ReceivedTextHolder extends BaseViewHolder {
    View bubble;
    ImageView image;
    /**
     * Set once by the constructor, to the same adapter handed to the base holder.
     */
    private ChatMsgAdapter adapter;

    ReceivedTextHolder(ChatMsgAdapter chatMsgAdapter) {
        super(chatMsgAdapter);
        adapter = chatMsgAdapter;
    }
}
