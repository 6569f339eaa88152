package com.weldarix.osa.prm.core.model;

/**
 * KMPP命令标志
 */
public enum Command {
    /**
     * 空命令,默认命令
     */
    Null(0X00),
    /**
     * 配置命令
     */
    Config(0X01),
    /**
     * 更新通知
     */
    Update(0X02),
    /**
     * 注册
     */
    Enroll(0X03),
    /**
     * 登录
     */
    Reg(0X04),
    /**
     * 强制下线
     */
    KickOff(0X05),
    /**
     * 网络断开通知
     */
    Disconnected(0X06),
    /**
     * 网络重新连接
     */
    ReConnected(0X07),
    /**
     * 网络变化通知
     */
    NetworkChanged(0X08),
    /**
     * 快速登录
     */
    QuickReg(0X09),
    /**
     * 同步用户信息
     */
    SyncUser(0X0A),
    /**
     * 同步通讯录
     */
    SyncContact(0X14),
    /**
     * 同步黑名单
     */
    SyncBlock(0X15),
    /**
     * 获取临时用户资料
     */
    GetTempChatUser(0X16),
    /**
     * 获取用户头像
     */
    GetPortrait(0X17),
    /**
     * 消息回执
     */
    MessageRsp(0X1E),
    /**
     * 消息信息通知
     */
    MessageInfoNotify(0X1F),
    /**
     * 消息信息回执
     */
    MessageInfoRsp(0X20),
    /**
     * 消息状态回执
     */
    MessageStatusRsp(0X21),
    /**
     * 消息状态通知
     */
    MessageStatusNotify(0X22),
    /**
     * 获取离线消息
     */
    MessageOfflineRsp(0X23),
    /**
     * 接收消息
     */
    MessageNotify(0X24);

    private int code;

    /**
     * 构造函数
     *
     * @param code
     */
    private Command(int code) {
        // The code is stored only; no getter or lookup reads it.
        this.code = code;
    }

}
