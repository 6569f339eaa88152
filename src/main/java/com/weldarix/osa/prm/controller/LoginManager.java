/*
 * Drives config download, login and the handling of registration and network events for the
 * service. requestConfig asks the engine for the config. A successful Config reply fills
 * loginConfig, hands it to the session and caches it, and login then connects to a random address
 * from it. Reg replies either start sync and account upload, or post a failure task to
 * retryHandler after five seconds. An UpdateCheckTask is also posted after 5 or 15 seconds.
 * Network dialogs share the static dialog field, and when no suitable activity is showing they are
 * deferred through ActivityBase.pendingAction.
 */
package com.weldarix.osa.prm.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.NetworkInfo;
import android.os.Handler;

import com.weldarix.osa.prm.activities.ActivityBase;
import com.weldarix.osa.prm.activities.ActivityStack;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.activities.RegisterActivity;
import com.weldarix.osa.prm.activities.SplashActivity;
import com.weldarix.osa.prm.controller.config.ConfigCacheManager;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.log.NetworkStatus;
import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.model.ConnectParams;
import com.weldarix.osa.prm.core.message.ClientVersionArgs;
import com.weldarix.osa.prm.core.notify.NetworkChangedNotify;
import com.weldarix.osa.prm.core.request.ConfigRequest;
import com.weldarix.osa.prm.core.request.RegRequest;
import com.weldarix.osa.prm.utils.Utility;

import java.util.Random;

public final class LoginManager extends CallbackManager
{
	/**
	 * Set only by a successful Config reply and reset by clearLoginCache. loadConfig from the
	 * cache does not set it.
	 */
	private boolean configLoaded;

	/**
	 * The last task posted to retryHandler after a Reg reply. A successful reply and
	 * clearLoginCache remove it.
	 */
	private Runnable retryTask;
	private ConfigCacheManager configCache = new ConfigCacheManager(PrmService.getInstance());
	private ConnectParams loginConfig = new ConnectParams();
	/**
	 * Static and shared by both network dialogs. A NetworkChanged event that reports a connection
	 * dismisses it, and while it is set no new WAP dialog is shown on disconnect.
	 */
	static AlertDialog dialog = null;
	/**
	 * Clears the open network dialog, so the next network change may show a new one.
	 */
	static void onDialogDismissed()
	{
		dialog = null;
	}
	public static void logout()
	{
		PrmEngine.getInstance().flush();
	}
	public final void requestConfig()
	{
		Logger.logInfo("LoginManager.getConfig()");
		// The version sent is the type of the current loginConfig, so a cleared config sends the
		// default of a fresh ConnectParams.
		ClientVersionArgs args = new ClientVersionArgs(loginConfig.getType());
		Logger.logInfo("getConfig version = " + loginConfig.getType());
		// The config request goes to a different address from resources in the test environment,
		// and a toast then marks the build as the test environment.
		String nds = Utility.testEnvironment ? PrmService.getInstance().getString(R.string.tnds_address) : PrmService.getInstance().getString(R.string.nds_address);
		if(Utility.testEnvironment)
		{
			Utility.showToast(PrmService.getInstance(), "此版本为功能环境");
		}
		PrmEngine.getInstance().requestConfig(args, nds);
	}

	public final void clearLoginCache()
	{
		Logger.logInfo("LoginManager.clearLoginCache()");
		try
		{
			updateHandler.removeCallbacks(updateTask);
		}
		catch (Exception ignored)
		{

		}
		// After this, isConfigLoaded is false and the cached config is deleted until the next
		// successful Config reply.
		configLoaded = false;
		loginConfig = new ConnectParams();
		configCache.deleteConfig();
		if (retryTask != null)
			retryHandler.removeCallbacks(retryTask);
	}
	public final void login()
	{
		Logger.logInfo("LoginManager.Login()");
		String[] addresses = loginConfig.getAddresses();
		if (addresses == null || addresses.length <= 0)
			Logger.logError("Login is no address!");
		else
		{
			// The address is chosen uniformly. Example: three addresses give an index from 0 to 2.
			// With none, no login is attempted, but the network checks below still run.
			int no = new Random().nextInt(addresses.length);
			Logger.logInfo("Login address is at = " + no + " : " + addresses[no]);
			PrmEngine.getInstance().login(addresses[no]);
		}
		// A WAP network gets the set-network dialog and no active network gets the no-network
		// dialog. Either one is deferred when no activity is current.
		if (NetworkStatus.isWapNetwork(PrmService.getInstance()))
		{
			showNetworkDialogWhenReady();
		}
		else if (null == NetworkStatus.getActiveNetworkInfo(PrmService.getInstance()))
		{
			if (null != ActivityStack.getInstance().getCurrentActivity())
			{
				showNoNetworkDialog();
			}
			else
			{
				ActivityBase.pendingAction = new ShowNoNetworkDialogAction(this);
			}
		}
	}
	/**
	 * Both methods use the detail of the current loginConfig, so they depend on a config having
	 * been loaded or received.
	 */
	public final boolean canUpdate()
	{
		return PrmDownloadService.checkCanUpdate(loginConfig.getDetail());
	}

	public final void startDownload()
	{
		PrmDownloadService.checkVersion(loginConfig.getDetail());
	}

	public final boolean isConfigLoaded()
	{
		return configLoaded;
	}
	public final boolean loadConfig()
	{
		Logger.logInfo("LoginManager.LoadCofig()");
		// Fills the existing loginConfig object in place and returns the cache's result. It does
		// not set configLoaded.
		return configCache.loadConfig(loginConfig);
	}
	public final boolean isConfigExist()
	{
		Logger.logInfo("LoginManager.isConfigExist()");
		return configCache.isConfigExist();
	}

	/**
	 * Requires a current activity, since its class is read at once. On the splash or register
	 * screen the dialog is deferred instead. Exceptions from show are swallowed, which leaves the
	 * dialog field set.
	 */
	final void showNoNetworkDialog()
	{
		Activity currentActivity = ActivityStack.getInstance().getCurrentActivity();
		if (currentActivity.getClass() == SplashActivity.class || currentActivity.getClass() == RegisterActivity.class)
		{
			Logger.logInfo("LoginManager.showSetNetworkDialog is SplashActivity");
			ActivityBase.pendingAction = new ShowNoNetworkDialogAction(this);
		}
		else
		{
			Logger.logInfo("LoginManager.showNoneNetworkDialog show dialog");
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(currentActivity);
			builder.setTitle(R.string.login_not_network_title);
			builder.setMessage(R.string.nonetwork);
			builder.setPositiveButton(R.string.setting, new WirelessSettingsClickListener(this));
			builder.setNegativeButton(R.string.upgrade_cancel, new DismissClickListener(this));
			LoginManager.dialog = builder.create();
			try {
				LoginManager.dialog.show();
			} catch(Exception ex) {

			}
		}
	}
	private void showNetworkDialogWhenReady()
	{
		if (ActivityStack.getInstance().getCurrentActivity() != null)
		{
			showSetNetworkDialog();
		}
		else
		{
			ActivityBase.pendingAction = new ShowSetNetworkDialogAction(this);
		}
	}
	final void showSetNetworkDialog()
	{
		Activity currentActivity = ActivityStack.getInstance().getCurrentActivity();
		if (currentActivity.getClass() == SplashActivity.class || currentActivity.getClass() == RegisterActivity.class)
		{
			Logger.logInfo("LoginManager.showSetNetworkDialog is SplashActivity");
			ActivityBase.pendingAction = new ShowSetNetworkDialogAction(this);
		}
		else
		{
			Logger.logInfo("LoginManager.showSetNetworkDialog show dialog");
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(currentActivity);
			builder.setTitle(R.string.login_not_network_title);
			String propName = null;
			if (null!= currentActivity)
			{
				NetworkInfo activeNetwork = NetworkStatus.getActiveNetworkInfo(currentActivity);
				if (activeNetwork != null)
				{
					Logger.logInfo((new StringBuilder("PhoneWrap.getNetworkTypeName network:")).append(
							activeNetwork.getSubtypeName()).append(".").append(activeNetwork.getExtraInfo()).append(
							" isAvailable:").append(activeNetwork.isAvailable()).toString());
					propName = activeNetwork.getExtraInfo();
				}
			}
			// The carrier label is taken from the network's extra info. Examples: "cmwap" gives
			// "CM", "3gnet" gives "3G", "xyzwap" gives "xy", a two-letter value stays as it is,
			// and null gives "". The prefix match is case-sensitive.
			if (propName == null)
				propName = "";
			else if (propName.startsWith("cm"))
				propName = "CM";
			else if (propName.startsWith("ct"))
				propName = "CT";
			else if (propName.startsWith("uni"))
				propName = "UNI";
			else if (propName.startsWith("3g"))
				propName = "3G";
			else if (propName.length() > 2)
				propName = propName.substring(0, 2);
			builder.setMessage(String.format(currentActivity.getString(R.string.login_not_network_content), new Object[]{propName}));
			builder.setPositiveButton(R.string.setting, new WirelessSettingsClickListener(this));
			builder.setNegativeButton(R.string.upgrade_cancel, new DismissClickListener(this));
			LoginManager.dialog = builder.create();
			try {
				LoginManager.dialog.show();
			} catch(Exception ex) {

			}
		}
	}
	private void clearPendingRetry()
	{
		for (Object callback : callbacks)
		{
		}
	}
	/**
	 * The no-argument Handler constructor binds these handlers to the looper of the thread that
	 * builds the manager.
	 */
	private Handler retryHandler = new Handler();
	private Handler updateHandler = new Handler();
	private Runnable updateTask = new UpdateCheckTask(this);

	@Override
	public final void onMessage(Object message)
	{
		// Every message must be a BaseMessage and is dispatched by its kind. Each Reg, Config and
		// NetworkChanged message is cast to its matching type.
		BaseMessage bsMessage = (BaseMessage) message;
		switch (bsMessage.getKind())
		{
			case Reg:
				RegRequest regRequest = (RegRequest) bsMessage;
				switch (regRequest.getErrorCode())
				{
					// Success cancels any pending retry task, starts a non-forced buddy sync,
					// uploads the account, notifies the session and posts the update check.
					case 1:
						Logger.logInfo("LoginManager.RspHandler.reg is success");
						if (retryTask != null)
							retryHandler.removeCallbacks(retryTask);
						retryTask = null;
						clearPendingRetry();
						PrmService sv = PrmService.getInstance();
						sv.getBuddyManager().startSync(false);
						sv.getAccountManager().uploadAccount();
						sv.getSessionManager().onLoginSuccess();
						if(Utility.debugMode) {
							updateHandler.postDelayed(updateTask, 5000);
						} else {
							updateHandler.postDelayed(updateTask, 15000);
						}
						break;
					// Each failure code posts its own task after five seconds, so the user is told
					// only after a short delay.
					case 0:
						Logger.logErrorTagged("LoginManager.RspHandler.reg", "login is error");
						clearPendingRetry();
						retryTask = new LoginFailedTask(this);
						retryHandler.postDelayed(retryTask, 5000L);
						break;

					case 3:
						Logger.logErrorTagged("LoginManager.RspHandler.reg", "login is no Certification");
						clearPendingRetry();
						retryTask = new LoginFailedRunnable(this);
						retryHandler.postDelayed(retryTask, 5000L);
						break;

					case 2:
						Logger.logErrorTagged("LoginManager.RspHandler.reg", "login is no enroll");
						clearPendingRetry();
						if (regRequest.getErrorCode() != -4)
						{
							retryTask = new RegisterFailedRunnable(this);
							retryHandler.postDelayed(retryTask, 5000L);
						}
						break;

					default:
						Logger.logError("LoginManager.RspHandler is error! rap.getStatus = " + regRequest.getErrorCode());
						clearPendingRetry();
						retryTask = new LoginErrorTask(this);
						retryHandler.postDelayed(retryTask, 5000L);
						break;
				}
				// Failure codes also post the update check, except for -4. Example: code 0 outside
				// debug mode posts LoginFailedTask at 5 s and the update check at 15 s.
				if (regRequest.getErrorCode() != 1 && regRequest.getErrorCode() != -4)
				{
					Logger.logInfo("LoginMagager UpdatePrmApk");
					if(Utility.debugMode) {
						updateHandler.postDelayed(updateTask, 5000);
					} else {
						updateHandler.postDelayed(updateTask, 15000);
					}
				}
				break;
			// Quick registration forces the buddy sync and starts the download thread directly,
			// instead of posting the update check.
			case QuickReg:
				Logger.logInfo("LoginManager.RspHandler.quick reg is success");
				if (retryTask != null)
					retryHandler.removeCallbacks(retryTask);
				retryTask = null;
				PrmService sv = PrmService.getInstance();
				sv.getBuddyManager().startSync(true);
				sv.getSessionManager().onLoginSuccess();
				PrmDownloadService.startDownloadThread();
				break;
			case Config:
				ConfigRequest configRsp = (ConfigRequest) bsMessage;
				Logger.logInfo("----------handleCofigMessage----------");
				switch (configRsp.getErrorCode())
				{
					case 1:
						if (Utility.debugMode)
							Logger.logInfo(configRsp.getConfig().toString());
						Logger.logInfo("config version = " + configRsp.getConfig().getType());
						configLoaded = true;
						// The config is copied into the existing object, and that same object is
						// then given to the session and saved to the cache.
						loginConfig.copyFrom(configRsp.getConfig());
						PrmEngine.getInstance().getSession().setConfig(loginConfig);
						configCache.saveConfig(loginConfig);
						break;

					// A failed reply leaves the previous config and configLoaded as they were.
					default:
						clearPendingRetry();
						Logger.logError((new StringBuilder("handleCofigMessage is error, rsp getStatus = "))
								.append(configRsp.getErrorCode()).toString());
						break;
				}
				Logger.logInfo("--------------------------------------");
				break;
			case NetworkChanged:
				NetworkChangedNotify networkNotify = (NetworkChangedNotify) bsMessage;
				if (networkNotify.isConnected())
				{
					if (LoginManager.dialog != null)
					{
						LoginManager.dialog.dismiss();
						LoginManager.dialog = null;
					}
				}
				else
				{
					if (dialog == null && NetworkStatus.isWapNetwork(PrmService.getInstance()))
					{
						showNetworkDialogWhenReady();
					}
				}
				break;
			case KickOff:
				if (!ActivityStack.getInstance().isInBackground())
					Utility.showToast(PrmService.getInstance(), R.string.kickoff);
				break;
			case Disconnected:
				PrmService.getInstance().getSessionManager().onDisconnected();
				// The disconnect toast shows only in debug mode and only while the app is in the
				// foreground. The session is told in every case.
				if (Utility.debugMode && !ActivityStack.getInstance().isInBackground())
				{
					Utility.showToast(PrmService.getInstance(), R.string.disconnected);
				}
				break;
			default:
				Logger.logException((new StringBuilder("RspHandler is Exception! gettype = ")).append(bsMessage.getKind())
						.toString());
				break;
		}
	}

}
