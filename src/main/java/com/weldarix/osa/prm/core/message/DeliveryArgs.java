/*
 * Plain holder for a delivery notice about one contact: its id, number and a ChatState, plus the
 * tag and send status it inherits from BaseArgs.
 */
package com.weldarix.osa.prm.core.message;

import com.weldarix.osa.prm.core.model.ChatState;
import com.weldarix.osa.prm.utils.ToStringStyle;
import com.weldarix.osa.prm.utils.ExceptionUtils;

/**
 * 即时传递信息
 */
public final class DeliveryArgs extends BaseArgs {

    // 联系人id
    private short cuid;
    // 联系人手机号
    private String mobileNo;
    // 联系人信息
    private ChatState info;

    // ------------------------------------------------------------------------------------------------

    /**
     * 即时传递信息参数
     */
    public DeliveryArgs() {
    }

    /**
     * 即时传递信息参数
     * 
     * @param cuid 联系人id
     * @param mobileNo 联系人手机号
     * @param info 联系人信息
     */
    public DeliveryArgs(short cuid, String mobileNo, ChatState info) {
        // Arguments are stored as given, without checks; the no-argument constructor leaves cuid
        // at 0 and mobileNo and info null.
        this.mobileNo = mobileNo;
        this.cuid = cuid;
        this.info = info;
    }

    public final String getMobileNo() {
        return this.mobileNo;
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
     * 取联系人信息
     * 
     * @return 返回联系人信息
     */
    public final ChatState getInfo() {
        return this.info;
    }

    /**
     * 返回当前对象内容的文本格式
     * 
     * @return 返回当前对象内容的文本格式
     */
    @Override
    public final String toString() {
        return ExceptionUtils.reflectionToString(this, ToStringStyle.SHORT_CLASS_STYLE);
    }
}
