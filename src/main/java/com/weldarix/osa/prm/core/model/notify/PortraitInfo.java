package com.weldarix.osa.prm.core.model.notify;

/**
 * 用户资料(头像)信息
 */
public final class PortraitInfo {

    // 账户名称
    private String accountName;
    // 终端标识
    private byte[] epid;
    // 用户资料/头像数据
    private byte[] userOrTrait;

    /**
     * The user notify carries only the profile bytes, so account name and epid stay null.
     * 
     * @param userOrTrait 用户资料/头像数据, null 表示没有
     */
    public PortraitInfo(byte[] userOrTrait) {
        this.userOrTrait = userOrTrait;
    }

    /**
     * 取账户名称
     */
    public final String getAccountName() {
        // Always null for objects built by the only constructor.
        return this.accountName;
    }

    /**
     * 取终端标识
     */
    public final byte[] getEpid() {
        // Always null for objects built by the only constructor.
        return this.epid;
    }

    /**
     * 取用户资料/头像数据
     */
    public final byte[] getUserOrTrait() {
        // Returns the array passed to the constructor, not a copy.
        return this.userOrTrait;
    }
}
