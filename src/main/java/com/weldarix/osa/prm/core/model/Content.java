package com.weldarix.osa.prm.core.model;

/**
 * 消息内容
 */
public final class Content {

    private byte[] data;

    // -1表示data已设置
    private int length;

    private String name;

    private int flags;

    /**
     * 设置长度字段
     *
     * @param length
     */
    public final void setLength(int length) {
        this.length = length;
    }

    /**
     * 设置名称
     *
     * @param name
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * 设置数据字段
     *
     * @param bytes
     */
    public final void setData(byte[] bytes) {
        // The array is kept by reference, and setting data overrides any earlier setLength.
        this.data = bytes;
        this.length = -1;
    }
    
    /**
     * @return the data
     */
    public final byte[] getData() {
        return this.data;
    }

    /**
     * @return the length
     */
    public final int getLength() {
        return this.length;
    }

    /**
     * @param flag the flags to set
     */
    public final void setFlags(int flag) {
        this.flags = flag;
    }

    /**
     * @return the name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * @return the flags
     */
    public final int getFlags() {
        return this.flags;
    }
}
