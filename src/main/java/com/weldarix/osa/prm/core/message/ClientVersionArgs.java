/*
 * Carries a version index together with a platform byte that is fixed when the object is built.
 */
package com.weldarix.osa.prm.core.message;

import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.model.ClientType;
import com.weldarix.osa.prm.utils.ToStringStyle;
import com.weldarix.osa.prm.utils.ExceptionUtils;

/**
 * 取客户端版本信息
 */
public final class ClientVersionArgs extends BaseArgs {

    // 平台
    private byte version =
            (PrmEngine.getInstance().getPlatform() == ClientType.OAndroid ? (byte) 1 : (byte) 0x80);
    // 版本索引
    private int index;

    /**
     * The field initializer sets the platform byte before this body runs: 1 when the engine
     * reports OAndroid, otherwise 0x80, so PrmEngine.getInstance must already be usable when this
     * object is constructed.
     */
    public ClientVersionArgs(int index) {
        this.index = index;
    }

    public final byte getVersion() {
        return this.version;
    }

    public final int getIndex() {
        return this.index;
    }

    @Override
    public final String toString() {
        return ExceptionUtils.reflectionToString(this, ToStringStyle.SHORT_CLASS_STYLE);
    }
}
