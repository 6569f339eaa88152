/*
 * Holds one contact number or address and turns it into a Packet whose value is masked byte by
 * byte. encodeText and decodeBytes apply the same XOR with a one-byte token and the engine flag,
 * so each undoes the other only when both use the same token and flag. toKmppNode draws a fresh
 * random token on each call and stores it next to the masked bytes; ContactInfoArgs.fromKmppNode
 * passes that token back to decodeBytes.
 */
package com.weldarix.osa.prm.core.message;

import com.weldarix.osa.prm.core.CoreUtil;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.Packet;
import com.weldarix.osa.prm.utils.ToStringStyle;
import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.StringUtils;

/**
 * 联系人号码信息
 */
public final class ContactMobileNoArgs {

    // 联系人id
    private short cuid;
    // 联系人手机号，或email
    private String mobileNo;
    // 状态
    private int status;

    public ContactMobileNoArgs(short cuid, String mobileNo) {
        this.cuid = cuid;
        this.mobileNo = mobileNo;
    }

    /**
     * 取联系人id
     * 
     * @return
     */
    public final short getCuid() {
        return this.cuid;
    }

    /**
     * 设置状态
     * 
     * @param status
     */
    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * 取联系人手机号码
     * 
     * @return
     */
    public final String getMobileNo() {
        return this.mobileNo;
    }

    /**
     * Returns null for null or empty text; otherwise it returns the UTF-8 bytes XORed with token ^
     * flag. For example, if token ^ flag is 0x3F, the byte 0x41 becomes 0x7E, and decodeBytes
     * turns 0x7E back into 0x41.
     */
    private static byte[] encodeText(String text, byte token) {
        byte[] b = null;
        if (StringUtils.isNotEmpty(text)) {
            byte flag = PrmEngine.getInstance().getFlag();
            try {
                b = text.getBytes("UTF-8");
                for (int n = b.length - 1; n >= 0; n--) {
                    b[n] = (byte) (b[n] ^ token ^ flag);
                }
            } catch (Exception e) {
            }
        }
        return b;
    }

    /**
     * Unlike encodeText, this changes the caller's array in place and throws NullPointerException
     * on a null array; a failed UTF-8 conversion returns null.
     */
    public static String decodeBytes(byte[] b, byte token) {
        String text = null;
        byte flag = PrmEngine.getInstance().getFlag();
        for (int n = b.length - 1; n >= 0; n--) {
            b[n] = (byte) (b[n] ^ token ^ flag);
        }
        try {
            text = com.weldarix.osa.prm.kmpp.model.ByteUtils.toUtf8String(b);
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * 返回联系人的数据元素
     * 
     * @return
     */
    public final Packet toKmppNode() {
        Packet packet = null;
        try {
            packet = new Packet((byte) 16);

            // 联系人属性
            Attribute node = new Attribute();
            node.setIntValue((byte) 16, 0);
            packet.setAttribute(node);

            // A new token on every call means two calls for the same number produce different
            // bytes in attribute 18.
            byte[] token = CoreUtil.randomBytes(1);

            node = new Attribute();
            node.setBytesValue((byte) 17, token);
            packet.setAttribute(node);

            // 联系人号码信息
            byte[] bs = encodeText(mobileNo, token[0]);
            node = new Attribute();
            node.setBytesValue((byte) 18, bs);
            packet.setAttribute(node);

            // 联系id
            if (cuid > 0) {
                node = new Attribute();
                node.setIntValue((byte) 21, this.cuid);
                packet.setAttribute(node);
            }

            // 状态
            if (this.status != 0) {
                node = new Attribute();
                node.setIntValue((byte) 22, this.status);
                packet.setAttribute(node);
            }
        } catch (Exception e) {
            Logger.logErrorTagged("CoreContactMobileNoArgs getKmppNode error",
                    e.getStackTrace().toString());
            packet = null;
        }
        return packet;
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
