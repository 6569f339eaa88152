/*
 * Immutable message header holding a short kind, an int length and a string value, all set in the
 * constructor. length is stored as given and is never checked against value.
 */
package com.weldarix.osa.prm.core.model;

import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.ToStringStyle;

/**
 * 消息头
 */
public final class MessageHeader {

    private short kind;

    private int length;

    private String value;

    public MessageHeader(short kind, int length, String value) {
        this.kind = kind;
        this.length = length;
        this.value = value;
    }

    public final short getKind() {
        return this.kind;
    }

    public final int getLength() {
        return this.length;
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public final String toString() {
        return ExceptionUtils.reflectionToString(this, ToStringStyle.SHORT_CLASS_STYLE);
    }

}
