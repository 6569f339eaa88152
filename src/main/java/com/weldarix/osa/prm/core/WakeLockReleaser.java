/*
 * Releases the KeepAliveService's wake lock if one is held and then sets the field to null, so a
 * second run does nothing and a new lock can be stored.
 */
package com.weldarix.osa.prm.core;

import com.weldarix.osa.prm.core.log.Logger;

/**
 * 唤醒会话锁释放
 */
final class WakeLockReleaser implements Runnable {

    private KeepAliveService service;

    /**
     * 构造函数
     *
     * @param wk 唤醒会话
     */
    WakeLockReleaser(KeepAliveService wk) {
        this.service = wk;
    }

    /**
     * 运行函数
     */
    @Override
    public final void run() {
        if (service.wakeLock != null) {
            Logger.logInfo("KeepAliveService.wakeLock is release");
            service.wakeLock.release();
            service.wakeLock = null;
        }
    }
}
