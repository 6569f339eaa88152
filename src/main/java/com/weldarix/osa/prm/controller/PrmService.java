/*
 * Android service that owns the app's managers and drives startup. onCreate builds the login,
 * account, contacts, chat and enroll managers, the settings and a DispatchHandler. onStartCommand
 * then reads saved preferences and calls login. login loads the account cache, may wipe it or exit
 * the process, starts PrmEngine through initSDK, and then either logs in or begins enrollment. The
 * byte state field collects status flags and gates onStartCommand, which acts only while the state
 * is still idle.
 */
package com.weldarix.osa.prm.controller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.weldarix.osa.prm.activities.ActivityStack;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.callback.AccountCallback;
import com.weldarix.osa.prm.callback.EnrollStatus;
import com.weldarix.osa.prm.callback.StatusCallback;
import com.weldarix.osa.prm.callback.ContactsCallback;
import com.weldarix.osa.prm.controller.account.AccountInfo;
import com.weldarix.osa.prm.core.CoreUtil;
import com.weldarix.osa.prm.core.KeepAliveService;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.log.NetworkStatus;
import com.weldarix.osa.prm.core.model.ClientType;
import com.weldarix.osa.prm.core.model.Credentials;
import com.weldarix.osa.prm.utils.FlowMonitor;
import com.weldarix.osa.prm.utils.Utility;

public class PrmService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
	 */
	private static PrmService instance;

	// 当前的所有登录状态下的状态
	public static byte STATE_IDLE = 0x00;
	/**
	 * Each flag is a separate bit, and login combines them into the state field.
	 */
	public static byte STATE_NOT_ENROLLED = 0x04;
	public static byte STATE_LOGGED_IN = 0x02;
	public static byte STATE_WAP_LOGIN = 0x20;

	// 当前服务的状态值
	private byte state;
	private ServiceBinder binder = new ServiceBinder(this);
	private Context appContext;

	/**
	 * The manager fields are only assigned in onCreate, so any call made before it would meet
	 * nulls.
	 */
	LoginManager loginManager;
	AccountManager accountManager;
	ContactsManager buddyManager;
	ChatManager sessionManager;
	EnrollManager enrollManager;

	private SettingStore settings;

	private String tag = "PrmService"; // 用做log打印用
	/**
	 * Set to a DispatchHandler in onCreate and passed to PrmEngine.start in initSDK.
	 */
	private Handler handler;

	private boolean bootStart; // 标志，在开机启动时使用

	// 采用单例方式，向外界提供PrmService
	public static PrmService getInstance() {
		if (instance != null) {
		} else {
			Logger.logInfoTagged("PrmService.getPrmServiceInstance", "_prmService is null");
		}
		return instance;
	}

	public final AccountManager getAccountManager() {
		return accountManager;
	}

	// 初始化sdk，如果没有传入epid，则根据设备生成并保存到账号缓存
	public final void initSDK(byte[] epid, byte[] uuid, byte[] privateKey) {
		PrmService service = getInstance();
		int code = Utility.getVersionCode(service);
		// A missing version code is only logged, so the credentials carry the version string "-1".
		if (code == -1) {
			Logger.logException("InitSDK not find clientVersion");
		}

		String version = String.valueOf(code);

		Credentials credentials = new Credentials();
		credentials.setVersion(version);
		credentials.setLanguage(service.getResources().getString(R.string.Language));
		credentials.setOemTag(getText(R.string.oemtag).toString());
		credentials.setPlatform(getResources().getString(R.string.platform));

		if (epid == null) {
			epid = CoreUtil.deviceGuid(service);
			accountManager.getAccountCache().setEpid(epid);
		}

		// Engine and screen-controller startup failures are caught separately, so a failure in one
		// does not prevent an attempt at the other.
		try {
			PrmEngine.getInstance().start(handler, ClientType.OAndroid, uuid, epid, appContext, privateKey, credentials);
		} catch (Exception e) {
			Logger.logError("InitSDK error");
		}

		try {
			ScreenController.instance().start(this);
		} catch (Exception e) {
			Logger.logError("ScreenController.instance().start() error:" + e.getMessage());
		}
	}

	public final boolean registerContactsCallback(ContactsCallback callback) {
		return buddyManager.registerCallback(callback);
	}

	/**
	 * Status callbacks are kept by the enroll manager.
	 */
	public final boolean registerStatusCallback(StatusCallback callback) {
		return enrollManager.registerCallback(callback);
	}

	public final boolean registerAccountCallback(AccountCallback callback) {
		return accountManager.registerCallback(callback);
	}

	// 服务启动时调用：加载账号缓存并初始化SDK；参数为true时，若账号不可用则直接退出进程
	public final boolean login(boolean startedAtBoot) {
		Logger.logInfo("PrmService.Login()");
		// accountCreated means a cached account was loaded, but the checks below can still clear
		// it.
		boolean accountCreated = accountManager.loadAccountCache();

		// A cached account whose IMSI has changed (another SIM card) is unusable. The cache is wiped
		// and the flow falls through to enrollment.
		if (accountCreated && accountManager.isImsiChanged()) {
			if (startedAtBoot) {
				Logger.logInfo("enroll1 stop self");
				stopSelf();
				System.exit(0);
				return false;
			}

			clearAllCache();

			accountCreated = false;
		}


		// The empty branch keeps accountCreated true only when both an account and a saved login
		// config exist. Otherwise a boot start exits and a normal start falls through to
		// enrollment.
		if (accountCreated && loginManager.isConfigExist())
			;
		else {
			if (startedAtBoot) {
				Logger.logInfo("enroll2 stop self");
				stopSelf();
				System.exit(0);
				return false;
			}
			accountCreated = false;
		}

		// 创建缺省缓存文件夹，失败时只记录日志
		if (!FileManager.createDefaultFolder()) {
			Logger.logError("PrmService.onCreate():创建缺省文件夹失败");
		}

		final AccountInfo accountCache = accountManager.getAccountCache();
		// The engine starts with whatever epid, uuid and key the cache holds, even when no account
		// exists; a null epid makes initSDK generate one.
		instance.initSDK(accountCache.getEpid(), accountCache.getUuid(), accountCache.getPrivateKey());

		if (accountCreated) {
			// On a WAP network the flags add up to STATE_LOGGED_IN + STATE_WAP_LOGIN, which is 0x22.
			state = (byte) (state + STATE_LOGGED_IN);
			loginManager.loadConfig();
			if (NetworkStatus.isWapNetwork(this))
				state += STATE_WAP_LOGIN;
			loginManager.login();
			loginManager.requestConfig();
		} else {
			// When not enrolled, a missing subscriber id puts the enroll manager in the no-SIM
			// status. Otherwise a verification image is fetched and the login config is requested.
			state = (byte) (state | STATE_NOT_ENROLLED);
			// Subscriber Info Maybe Null
			if (Utility.getSubscriberId(this) == null)
				enrollManager.setState(EnrollStatus.EnrollNoSim);
			else {
				enrollManager.getVerifyImage();
				loginManager.requestConfig();
			}
		}
		return true;
	}

	public final LoginManager getLoginManager() {
		return loginManager;
	}

	public final boolean unregisterContactsCallback(ContactsCallback callback) {
		return buddyManager.unregisterCallback(callback);
	}

	public final boolean unregisterStatusCallback(StatusCallback callback) {
		return enrollManager.unregisterCallback(callback);
	}

	public final boolean unregisterAccountCallback(AccountCallback callback) {
		return accountManager.unregisterCallback(callback);
	}

	public final ChatManager getSessionManager() {
		return sessionManager;
	}

	public final ContactsManager getBuddyManager() {
		return buddyManager;
	}

	public final EnrollManager getEnrollManager() {
		return enrollManager;
	}

	public final SettingStore getSettings() {
		return settings;
	}

	public final byte getState() {
		return state;
	}

	/**
	 * This replaces all flags rather than adding one, which drops NOT_ENROLLED and WAP_LOGIN.
	 */
	public final void setStateLoggedIn() {
		state = STATE_LOGGED_IN;
	}

	// 阶段：退出prm---直接退出！
	public final void exitPrm() {
		Logger.logInfo("PrmService.exitPrm()");
		KeepAliveService.stopService();
		stopSelf();
		// The keep-alive service is stopped and all activities are finished before the process is
		// killed.
		ActivityStack.getInstance().finishAll();
		System.exit(0);
	}

	/**
	 * Resets the state to NOT_ENROLLED and wipes every manager cache, the settings preferences, the flow
	 * counters and the cache folder.
	 */
	public final void clearAllCache() {
		Logger.logInfo("loadAllCache : clear all account");

		this.state = STATE_NOT_ENROLLED;
		accountManager.clearAccount();
		loginManager.clearLoginCache();
		buddyManager.clearContactCache();
		sessionManager.clearSessions();

		// This is the same preference file onStartCommand reads for amrbitrate and autoboot, so
		// those saved settings are wiped too.
		SharedPreferences sp = getInstance().getSharedPreferences("35haoyou_setting", Context.MODE_PRIVATE);
		sp.edit().clear().commit();
		FlowMonitor.getInstance().release();

		if (!FileManager.deleteDefaultFolder())
			Logger.logError("PrmService().Login(): 删除本地缓存文件失败！");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.logInfoTagged(tag + ".onBind", "get prmbinder instance!");
		return binder;
	}

	@Override
	public void onCreate() {
		Logger.logInfo("------------------PRM-Service-BEGIN------------------------------");
		Logger.logInfoTagged(tag + ".onCreate", "start create service!");

		super.onCreate();
		// instance must be set here before initSDK or onStartCommand call getInstance.
		instance = this;

		appContext = this;

		// 只初始化，在当前类不做实现的函数
		loginManager = new LoginManager();
		accountManager = new AccountManager();
		buddyManager = new ContactsManager();
		sessionManager = new ChatManager();
		enrollManager = new EnrollManager();

		settings = new SettingStore();

		state = STATE_IDLE;
		handler = new DispatchHandler(this);
		FlowMonitor.getInstance().init(this.appContext);
	}

	@Override
	public void onDestroy() {
		Logger.logInfoTagged(tag + ".onDestroy", "start destroy service!");
		super.onDestroy();
		if (PrmEngine.getInstance() != null) {
			PrmEngine.getInstance().destroy();
		}

		instance = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logInfo("PrmService.onStartCommand()");
		// Every path through login either sets a state flag or exits, so only the first start
		// request after creation runs this block.
		if (intent != null && state == STATE_IDLE) {
			// 启动Service的时候会有一个BootStart变量，如果是正常启动这个是false，如果是开机启动的要设置为true
			bootStart = intent.getBooleanExtra("PrmServiceBoot", false);// BootStart

			SharedPreferences sp = getInstance().getSharedPreferences("35haoyou_setting", Context.MODE_PRIVATE);
			if (sp.contains("amrbitrate")) {
				// amrBitrate and autoBoot are overwritten only when their keys exist, so
				// SettingStore's own values apply otherwise.
				settings.amrBitrate = sp.getInt("amrbitrate", 4);
			}

			// 是否已保存过开机自启动的设置
			boolean autoBootSaved;
			if (sp.contains("autoboot")) {
				settings.autoBoot = sp.getBoolean("autoboot", false);
				autoBootSaved = true;
			} else {
				autoBootSaved = false;
			}

			// A saved autoboot of false stops a boot start. In every other case login runs, and on
			// success contacts and sessions are loaded.
			if (autoBootSaved) {
				if (!settings.autoBoot && bootStart) {
					Logger.logInfo("autoboot stop self");
					stopSelf();
					System.exit(0);
				} else {
					if (login(bootStart)) {
						bootStart = false;
						Logger.logInfo("PrmService.onStartCommand. login, to loadBuddyList");
						buddyManager.loadBuddyList();

						Logger.logInfo("PrmService.onStartCommand. login, to loadSessionList");
						sessionManager.loadSessionList();
					}
				}
			} else {
				// With no saved autoboot setting, a successful login turns auto-boot on through
				// setAutoBoot(true).
				if (login(bootStart)) {
					settings.setAutoBoot(true);
					bootStart = false;
					buddyManager.loadBuddyList();
					sessionManager.loadSessionList();
				}
			}
		}

		// 服务被系统杀死后不会自动重启
		return Service.START_NOT_STICKY;
	}
}
