/*
 * Wraps a PrmEngine so that running this object calls sendDisconnected() on that engine's engine
 * field; the owner is fixed at construction.
 */
package com.weldarix.osa.prm.core;

/**
 * 关闭连接回调函数
 */
final class ShutdownRunnable implements Runnable {

    private PrmEngine owner;

    /**
     * 构造函数
     *
     * @param usm 用户状态机
     */
    ShutdownRunnable(PrmEngine usm) {
        this.owner = usm;
    }

    /**
     * 关闭连接回调
     */
    @Override
    public final void run() {
        owner.engine.sendDisconnected();
    }
}
