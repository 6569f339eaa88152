/*
 * Wraps a PrmEngine so that running this object calls the engine's reset(); the engine is fixed at
 * construction.
 */
package com.weldarix.osa.prm.core;

/**
 * 重新初始化回调函数
 */
final class ResetRunnable implements Runnable {

    private PrmEngine manager;

    /**
     * 构造函数
     *
     * @param usm 用户状态机
     */
    ResetRunnable(PrmEngine usm) {
        this.manager = usm;
    }

    /**
     * 重新初始化回调
     */
    @Override
    public final void run() {
        manager.reset();
    }
}
