/*
 * Links a voice id to a contact id or number, and lets callers test whether an incoming id matches
 * it by content.
 */
package com.weldarix.osa.prm.core.message;

import java.util.Arrays;

/**
 * 语音标识号参数
 */
public final class VoiceIdArgs extends BaseArgs {

    // 联系人id
    private short cuid;

    // 联系手机号
    private String mobileNo;

    // 消息id
    private int msgId = 0;

    // 语音id
    private byte[] voiceId;

    /**
     * cuid arrives as a boxed Short and is unboxed on assignment, so a null cuid throws
     * NullPointerException; the voiceId array is kept by reference.
     */
    public VoiceIdArgs(Short cuid, String mobileNo, byte[] voiceId) {
        this.voiceId = voiceId;
        this.cuid = cuid;
        this.mobileNo = mobileNo;
    }

    public final String getMobileNo() {
        return this.mobileNo;
    }

    /**
     * 判断是否特定编号的消息
     * 
     * @param voiceid 编号内容
     * @return
     */
    public final boolean matchesVoiceId(byte[] voiceid) {
        // Compares contents with Arrays.equals; a null stored id never matches, even when the
        // argument is null too.
        return (voiceId == null ? false : Arrays.equals(voiceId, voiceid));
    }

    /**
     * 取联系人id
     */
    public final short getCuid() {
        return this.cuid;
    }

    /**
     * 取语音id
     * 
     * @return
     */
    public final byte[] getVoiceId() {
        return this.voiceId;
    }

    /**
     * 取消息id
     * 
     * @return
     */
    public final int getMsgId() {
        return this.msgId;
    }

    /**
     * 返回当前对象内容的文本格式
     * 
     * @return 返回当前对象内容的文本格式
     */
    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer(128);
        // A cuid of 0 switches the output to the number. The voice id is appended as an array
        // object, so its default Object text appears rather than its bytes.
        if (cuid == 0) {
            buffer.append("mobileNo=");
            buffer.append(mobileNo);
            buffer.append(";");
        } else {
            buffer.append("cuid=");
            buffer.append(cuid);
            buffer.append(";");
        }
        buffer.append("VoiceId=").append(voiceId);
        return buffer.toString();
    }
}
