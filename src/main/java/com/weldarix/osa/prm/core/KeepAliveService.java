/*
 * Service that keeps a periodic wakeup cycle going through AlarmManager alarms which restart it
 * with the KEEP_ALIVE action. Each such start cancels the previous cycle, takes a partial wake
 * lock and opens the stopped gate. The next rescheduleAfterDelay call, once per start, posts
 * wakeRunnable after the given seconds and usually schedules the following alarm. The gap between
 * alarms grows by 20 minutes while no wakeUp arrives, returns to 10 minutes after one, and is
 * capped by a night limit or by the engine's remaining keep-alive time. All this state is static,
 * and lock serializes the gate and the cleanup.
 */
package com.weldarix.osa.prm.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.DateUtil;
import com.weldarix.osa.prm.utils.StringUtils;

import java.util.Date;

public class KeepAliveService extends Service {
	private static KeepAliveService instance = null;
	/**
	 * Current gap between alarms; changed only by scheduleNextWakeup, stopService and
	 * resetInterval.
	 */
	private static long intervalMillis = 600000L;//10min
	/**
	 * Set by wakeUp and consumed by the next scheduleNextWakeup, which then resets the gap to 10
	 * minutes.
	 */
	private static boolean wakeRequested = false;
	private static boolean running = false;
	/**
	 * True from a KEEP_ALIVE start until the first rescheduleAfterDelay call clears it, so only
	 * one reschedule happens per alarm start.
	 */
	private static boolean stopped = false;
	private static Date lastStartTime = null;
	private static Object lock = new Object();
	private Handler handler;
	PowerManager.WakeLock wakeLock = null;
	private Runnable wakeRunnable = new WakeLockReleaser(this);

	//置系统保持唤醒请求
	public static void wakeUp() {
		wakeRequested = true;
		// An immediate reschedule happens only when the service exists, the previous start's
		// deadline has passed or there was none, and engine keep-alive is off; otherwise the flag
		// just waits for the next scheduling.
		if ((KeepAliveService.instance != null)
			&& ((lastStartTime == null) || (DateUtil.getDeadline(lastStartTime).before(new Date())))	
		    && !PrmEngine.getInstance().isKeepAliveEnabled()) {
			rescheduleAfterDelay(0, true);
		}
    }

	//调度在指定秒数内保持当前唤醒
	public static void rescheduleAfter(int seconds) {
		rescheduleAfterDelay(seconds, true);
	}

	//适时释放唤醒持有
	public static void rescheduleAfterDelay(int seconds, boolean callScheduler) {
		Logger.logInfo("KeepAliveService.removeWakeLock _current:"
				+ (KeepAliveService.instance != null) + " _isRun:"
				+ running
				+" wakeLock:"+seconds+"sec _isStop:"+stopped);
		
		//如果心跳服务停止后设置后无唤醒
		//则在继续设置定时唤醒
		synchronized (lock) {
			// Skip unless a KEEP_ALIVE start is pending; this is the gate that admits one call per
			// start.
			if (!stopped) {
				return;
			}

			// Any earlier pending wakeRunnable is removed before reposting, so only one is ever
			// queued; a missing handler ends the cycle instead.
			if ((KeepAliveService.instance != null) && (running)) {
				if (KeepAliveService.instance.handler != null) {
					KeepAliveService.instance.handler
							.removeCallbacks(KeepAliveService.instance.wakeRunnable);
					KeepAliveService.instance.handler.postDelayed(
							KeepAliveService.instance.wakeRunnable,
							seconds * 1000);
					if (callScheduler) {
						scheduleNextWakeup();
					}
				} else {
					Logger.logInfo("KeepAliveService.removeWakeLock _current._curHandler is null");
					KeepAliveService.instance.stopKeepAlives();
				}
			}
			// Cleared even when the service is gone or not running, so the gate is used up either
			// way.
			stopped = false;
		}
	}
	
	//得到KeepAliveService实例
	public static KeepAliveService getInstance() {
		return instance;
	}

	/**
	 * Resets the gap and asks the service to stop; onDestroy then cancels the alarm and clears the
	 * static state.
	 */
	public static void stopService() {
		intervalMillis = 600000L;
		running = false;
		if (instance != null) {
			instance.stopSelf();
		}
	}

	/**
	 * Because scheduleNextWakeup adds 20 minutes unless a wake was requested, this leaves a
	 * 30-minute gap (600000 + 1200000 ms) before the caps.
	 */
	public static void resetInterval() {
		intervalMillis = 600000L;
		scheduleNextWakeup();
	}
	
	//调度下一次的唤醒
	private static void scheduleNextWakeup() {
		Context _context = PrmEngine.getInstance().getContext();
		// Without an engine context nothing is scheduled and wakeRequested stays set.
		if (_context != null) {
			Intent intent = new Intent();
			intent.setClass(_context, KeepAliveService.class);
			intent.setAction("com.weldarix.osa.prm.core.keepalive.KEEP_ALIVE");
			// Same class, action and request code 0 as in stopKeepAlives, so that method cancels
			// the alarm set here, and a new set replaces the previous alarm.
			PendingIntent sender = PendingIntent.getService(_context, 0,
					intent, 0);
			AlarmManager alarmManager = (AlarmManager) _context
					.getSystemService(ALARM_SERVICE);

			// Without wakes the gap grows 10, 30, 50 minutes and so on until a cap applies.
			if (wakeRequested) {
				intervalMillis = 600000L;
			}else{
				//10min+20min ->30min
				intervalMillis += 1200000L; 
			}
			wakeRequested = false;
			
			// 如果系统没有收到唤醒请求，则下次唤醒间隔加长，
			long maxIntervalMillis = 0;
			Date now = new Date();
			int hour = now.getHours();
			// Local hours 2 to 7 use a 60-minute cap.
			if ((hour>1)&&(hour<8)) {
				maxIntervalMillis = 3600000L;//60min
				Logger.logInfo("KeepAliveService.getMaxInterval() is night");
			} else {
				long t = PrmEngine.getInstance().getKeepAliveRemainingMillis();
				Logger.logInfo("KeepAliveService.getMaxInterval() is day expire:"+t);
				// Daytime cap is the remaining keep-alive time minus 1800 ms: 600000 remaining
				// gives 598200 ms; 2000 or less gives 200 ms.
				if(t > 2000){
					maxIntervalMillis = t - 1800;
				}else{
					maxIntervalMillis = 200;
				}
			}
			
			if (intervalMillis > maxIntervalMillis)
				intervalMillis = maxIntervalMillis;
			Logger.logInfo("KeepAliveService.setNextWakeup() currentInterval:"+intervalMillis/60000+" min");
			// RTC_WAKEUP fires even if the device is asleep.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ intervalMillis, sender);
		}
	}

	// 关闭心跳服务
	public final void stopKeepAlives() {
		// Drops any pending wakeRunnable, releases and clears the wake lock, marks not running and
		// cancels the alarm, all under lock so it cannot interleave with rescheduleAfterDelay.
		Logger.logInfo("KeepAliveService.stopKeepAlives()");
		synchronized (lock) {
			if (handler != null) {
				handler.removeCallbacks(wakeRunnable);
			}
			if (wakeLock != null) {
				Logger.logInfo("KeepAliveService.wakeLock is release");
				wakeLock.release();
				wakeLock = null;
			}

			running = false;// 初始化状态
			// 关闭定时唤醒
			Intent intent = new Intent();
			Context _context = PrmEngine.getInstance().getContext();
			// Falls back to the service itself so the alarm can still be cancelled without an
			// engine context.
			if (_context == null) {
				_context = this;
			}
			intent.setClass(_context, KeepAliveService.class);
			intent.setAction("com.weldarix.osa.prm.core.keepalive.KEEP_ALIVE");
			PendingIntent sender = PendingIntent.getService(_context, 0,
					intent, 0);
			AlarmManager alarmManager = (AlarmManager) _context
					.getSystemService(ALARM_SERVICE);
			alarmManager.cancel(sender);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service is used by starting it, never by binding.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logInfo("KeepAliveService.onCreate");
		// Created on the main thread in onCreate; the first alarm is scheduled right away.
		handler = new Handler();
		KeepAliveService.instance = this;
		running = true;
		scheduleNextWakeup();
	}

	@Override
	public void onDestroy() {
		Logger.logInfo("KeepAliveService.onDestroy");
		// Cancels the cycle and clears the gate and instance, so static calls made afterwards do
		// nothing.
		stopKeepAlives();
		running = false;
		stopped = false;// 初始化状态
		instance = null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.logInfo("Service started with intent=" + intent);
		super.onStart(intent, startId);
		String action;
		// Only the KEEP_ALIVE action starts a cycle; other starts are just logged.
		if (intent != null && StringUtils.isNotEmpty(action = intent.getAction())
				&& action.equals("com.weldarix.osa.prm.core.keepalive.KEEP_ALIVE")) {
			Logger.logInfo("KeepAliveService.startKeepAlives()");
			// 如果之前有心跳的处理则先关闭唤醒和初始化信息
			stopKeepAlives();

			// running and stopped become true after stopKeepAlives reset them; since that call
			// also cancelled the alarm, the next one is set only when rescheduleAfterDelay passes
			// the gate with scheduling on, or by resetInterval.
			running = true;
			stopped = true;
			lastStartTime = new Date();
			if (PrmEngine.getInstance().getContext() != null) {
				PowerManager powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
				if (wakeLock != null) {
					wakeLock.release();
					Logger.logInfo("KeepAliveService.wakeLock is release");
				}
				Logger.logInfo("KeepAliveService.wakeLock is acquire");
				// Partial lock keeps the CPU on with no timeout until stopKeepAlives or a later
				// start releases it.
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"tag");//唤醒应用程序
				wakeLock.acquire();
				handler.removeCallbacks(wakeRunnable);
			} else {
				// Without an engine context the service stops itself instead of holding a wake
				// lock.
				stopService();
				Logger.logInfo("KeepAliveService.startKeepAlives() context is null");
			}
		}
	}
}
