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

    /**
     * Arguments map in order to kind, length and value, whatever their parameter names.
     */
    public MessageHeader(short asSid, int cVersion, String subject) {
        this.kind = asSid;
        this.length = cVersion;
        this.value = subject;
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
