/*
 * Chat states Typing and Speaking, each carrying a private numeric code.
 */
package com.weldarix.osa.prm.core.model;

/**
 * 聊天状态(正在输入，正在说话)
 */
public enum ChatState {
    /**
     * 正在输入
     */
    Typing(0x00),
    /**
     * 正在说话
     */
    Speaking(0x01);

    private int code;

    private ChatState(int code) {
        this.code = code;
    }

}
