/*
 * Base for argument objects: holds an opaque caller tag and a send status that starts at 0 and
 * that only markSent changes, to 1.
 */
package com.weldarix.osa.prm.core.message;

/**
 * 参数基类
 */
public class BaseArgs {

    // 上下文
    private Object tag;
    // 状态 0 - 默认 1 - 已发送
    private int status;

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    public final Object getTag() {
        return this.tag;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void markSent() {
        this.status = 1;
    }
}
