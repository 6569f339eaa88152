package com.weldarix.osa.prm.callback;

import com.weldarix.osa.prm.core.model.ChatState;

/**
 * Listener for one chat session, from its start to its verify result or cancel.
 */
public interface ChatCallback extends BaseCallback {

    void onTip(String message);

    /**
     * The code is a short, so only values from -32768 to 32767 can be passed.
     */
    void onSmsResult(short code, String message, ChatState state);

    void onVerifyResult(short code, String message, boolean accountExist);

    void onCancel();

    void onConnectionLost();
}
