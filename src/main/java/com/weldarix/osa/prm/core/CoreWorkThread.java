/*
 * Runs a background loop that calls the dispatch manager's workerTick about once a second until it
 * is stopped. startThread sets the volatile running flag and starts the thread, and stopThread
 * clears the flag. The loop checks the flag before each tick, so a stop takes effect only after
 * the current tick and sleep finish.
 */
package com.weldarix.osa.prm.core;

import com.weldarix.osa.prm.core.log.Logger;

import java.util.Calendar;

/**
 * Description: 服务工作线程
 */
public final class CoreWorkThread extends Thread {

    private CoreDispatchManager engine;
    private final int loopDelay = 1000;
    private int sleepMillis;
    /**
     * Volatile, so the loop sees stopThread from another thread.
     */
    private volatile boolean running = false;
    private Calendar lastTick;

    /**
     * 构造函数
     */
    public CoreWorkThread(CoreDispatchManager engine, String name) {
        super(name);
        this.engine = engine;
        this.sleepMillis = this.loopDelay;
    }

    public final void startThread() {
        Logger.logInfo("CoreWorkThread.startThread workThread status = " + this.running);
        // The flag guard stops start() from being called while the loop is live. java.lang.Thread
        // allows start() only once on each object.
        if (!this.running) {
            this.running = true;
            this.start();
        }
    }

    public final void stopThread() {
        Logger.logInfo("CoreWorkThread.StopThreadd");
        this.running = false;
    }

    /**
     * 重载系统Run方法
     */
    @Override
    public final void run() {
        Logger.logInfo("CoreWorkThread.run, start run");
        int loopCount = 0;

        long startTime = -1;
        long endTime = -1;
        while (this.running) {
            Calendar now = Calendar.getInstance();
            if (this.lastTick != null) {
                startTime = now.getTimeInMillis();
                endTime = this.lastTick.getTimeInMillis();
            }

            this.engine.workerTick();

            try {
                this.lastTick = Calendar.getInstance();

                ++loopCount;
                // Logs on every 30th pass, which is about every 30 seconds at the 1000 ms delay
                // plus tick time.
                if (loopCount % 30 == 0) {
                    Logger.logInfo("CoreWorkThread.run, loopCount=" + loopCount);
                }

                Thread.sleep(this.sleepMillis);
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short, and the loop keeps going while running
                // is still true.
                Logger.logExceptionTagged("CoreWorkThread.run， exception=", e.getMessage());
            }
        }

        Logger.logInfo("CoreWorkThread.run, exit the thread");
    }

}
