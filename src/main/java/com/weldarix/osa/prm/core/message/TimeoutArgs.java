package com.weldarix.osa.prm.core.message;

/**
 * 消息收发超时时间
 */
public final class TimeoutArgs extends BaseArgs {

    // 联系人id
    private short cuid;

    // 消息收发次数
    private int count;

    // 超时时间
    private int timeout;

    // ------------------------------------------------------------------------------------------------

    /**
     * 创建超时时间
     * 
     * @param cuid 联系人id
     */
    public TimeoutArgs(short cuid) {
        // Every instance starts with count 0 and timeout 200. No setter exists in this class, so
        // both stay there.
        this.cuid = cuid;
        this.count = 0;
        this.timeout = 200;
    }

    /**
     * 取消息收发次数
     * 
     * @return 返回消息收发次数
     */
    public final int getCount() {
        return this.count;
    }

    /**
     * 取联系人id
     * 
     * @return 返回联系人id
     */
    public final short getCuid() {
        return this.cuid;
    }

    /**
     * 取超时时间
     * 
     * @return 返回超时时间
     */
    public final int getTimeout() {
        return this.timeout;
    }
}
