/*
 * Adds an int index to the byte payload handled by DataArgs; the constructor hands the bytes to
 * the superclass and keeps the index.
 */
package com.weldarix.osa.prm.core.message;

import com.weldarix.osa.prm.core.model.data.DataArgs;

/**
 * 带索引的数据通知参数
 */
public final class IndexedDataArgs extends DataArgs {

    // 索引
    private int index;

    public IndexedDataArgs(int index, byte[] value) {
        super(value);
        this.index = index;
    }

    /**
     * 取索引
     */
    public final int getIndex() {
        return this.index;
    }
}
