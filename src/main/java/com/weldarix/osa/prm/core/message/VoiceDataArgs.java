package com.weldarix.osa.prm.core.message;

import com.weldarix.osa.prm.core.log.Logger;

/**
 * 语音数据块
 */
public final class VoiceDataArgs {

    // 语音消息
    private MessageArgs message;

    // 数据块长度
    private final int chunkSize = 60720;

    // 语音数据
    private byte[] data;

    // 索引
    private int index;

    // ------------------------------------------------------------------------------------------------

    /**
     * 创建语音数据块
     * 
     * @param message 语音消息
     * @param data 语音数据
     * @param index 当前数据块序号
     */
    public VoiceDataArgs(MessageArgs message, byte[] data, int index) {
        // Chunks are 60720 bytes. isLastChunk(i) is true once the data ends within chunk i: for
        // 100000 bytes, index 0 gives false (limit 60720) and index 1 gives true (limit 121440).
        this.message = message;
        this.data = data;
        this.index = index;
    }

    /**
     * 判断是否数据块的末端
     * 
     * @param index 数据块序号
     * @return 返回是否数据块的末端
     */
    public final boolean isLastChunk(int index) {
        // 判断当前块是否最后一块
        return data.length <= (1 + index) * chunkSize;
    }

    /**
     * 取语音数据
     * 
     * @return 返回语音数据
     */
    public final byte[] getData() {
        // A null or empty buffer is only logged. It is still returned unchanged.
        if ((data == null) || (data.length == 0)) {
            Logger.logError("CoreMessageArgs.getVoiceData, _data == null");
        }
        return this.data;
    }

    /**
     * 取块索引
     * 
     * @return 返回块索引
     */
    public final int getIndex() {
        return this.index;
    }
}
