/*
 * Runs the app's self-update as an Android service. checkVersion compares the server version in a
 * GroupArgs config with the session version and picks either a stored download record or the
 * attachment the server offers. It then either starts this service or asks the user through a
 * dialog. Once started, the service prepares a target file in a folder on external storage and
 * runs a download thread plus a check thread; onCheckError restarts the download until errors pile
 * up, and onDownloadFinished records the result and installs or reports it. Most state is static
 * (newVersion, updateList, mustUpdate, the dialogs, the notification with id 101), so static entry
 * points and the running instance cooperate through those fields, and dialogs that can't appear
 * while the app is in the background are queued in ActivityBase.pendingAction.
 */
package com.weldarix.osa.prm.controller;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.weldarix.osa.prm.activities.ActivityBase;
import com.weldarix.osa.prm.activities.ActivityStack;
import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.activities.controls.CountdownToast;
import com.weldarix.osa.prm.controller.download.DownloadStore;
import com.weldarix.osa.prm.core.CoreUtil;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.message.GroupArgs;
import com.weldarix.osa.prm.core.model.AttachmentInfo;
import com.weldarix.osa.prm.utils.DateUtil;
import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrmDownloadService extends Service {
	AttachmentInfo attachment;
	private Thread downloadThread = null;
	/**
	 * Set true just before the download thread starts and false by stopDownload; resumeDownload
	 * does nothing while it is true, and onCheckError restarts only while it is true.
	 */
	boolean downloadRunning = false;
	/**
	 * Size in bytes of the attachment being fetched, zeroed and then filled by prepareDownload.
	 */
	private int totalBytes = 0;
	private int pendingCount = 0;
	Object lock = new Object();
	/**
	 * Name of the folder created under the external storage root that receives the downloaded
	 * file.
	 */
	private String downloadDirName = "35Haoyou";
	private DownloadServiceBinder binder = new DownloadServiceBinder(this);
	/**
	 * Count of check errors in a row; reset on every (re)start and by onBufferWritten, and once it
	 * passes 3 the handler is sent message -2.
	 */
	int errorCount = 0;
	int maxChunkSize = 0;
	private Thread checkThread = null;
	Handler handler = new DownloadHandler(this);
	/**
	 * Set in onCreate and cleared by shutdown; static callers test it to tell whether the service
	 * is alive.
	 */
	private static PrmDownloadService instance;
	private static DownloadStore store = null;
	static Date startDate = null; // 记录当前时间
	static boolean downloadActive = true; // 下载状态判断
	/**
	 * Midnight of the day the upgrade prompt was last shown; prompts and checkCanUpdate are
	 * suppressed until a day after it.
	 */
	private static Date checkedDate = null;
	/**
	 * Built once in onCreate and kept across service instances; always posted under id 101, so
	 * notify and cancel calls all refer to the same entry.
	 */
	private static Notification notification = null;

	private static android.app.NotificationManager notificationManager = null;
	/**
	 * Set by startUpdateService; onStartCommand starts downloading only when it is true.
	 */
	private static boolean notAutoStart = false;
	/**
	 * The attachment chosen for install; refreshProgress reads its downloaded count and size, and
	 * finishUpgrade its local path.
	 */
	static AttachmentInfo newVersion = null; // 更新版本
	static boolean mustUpdate = false; // 是否强制更新
	static boolean sdCardMissing = false; // 找不到sd卡
	/**
	 * True when a stored record matches the offered URL and has a local path, or when the
	 * in-memory newVersion was saved back as a valid record.
	 */
	static boolean oldFileFound = false;
	/**
	 * Candidate files chosen by checkVersion; prepareDownload downloads only element 0.
	 */
	static ArrayList updateList;
	/**
	 * String resource for the upgrade prompt body, picked in checkVersion by whether updates were
	 * offered and by the file state.
	 */
	private static int contentResId = 0;
	static AlertDialog alertDialog = null;
	/**
	 * Last config passed to checkVersion; its data text is appended to the upgrade prompt.
	 */
	private static GroupArgs updateConfig;

	/**
	 * Prefers the foreground activity and falls back to the engine's context when no activity is
	 * current.
	 */
	static Context currentContext() {
		Context context = ActivityStack.getInstance().getCurrentActivity();
		if (context == null) {
			context = PrmEngine.getInstance().getContext();
		}
		return context;
	}

	/**
	 * Needs newVersion and updateConfig set, as checkVersion does before calling. When the prompt
	 * already appeared within the last day and the update is optional, nothing is shown and only a
	 * log line is written.
	 */
	static void showUpgradeDialog() {
		Context context = ActivityStack.getInstance().getCurrentActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String size = CoreUtil.formatSize(newVersion.getSize());
		builder.setTitle( // 更新标题
		context.getResources().getString(R.string.upgrade_title) + "(" + size
				+ ")");
		int okResId = 0; // 确认按钮
		String contentInfo = context.getResources().getString(contentResId); // 更新内容
		if (StringUtils.isNotEmpty(updateConfig.getData())) { // 如果服务返回更新内容
			contentInfo += ("\n" + updateConfig.getData());
		}
		// A finished download was found but external storage is not mounted, so the install can't
		// proceed and only an OK button is offered.
		if (oldFileFound && sdCardMissing) { // 下载完成 但sd卡不存在
			builder.setMessage(R.string.upgrade_sdcard_not_found); // 内容为sd卡找不到
			okResId = R.string.ok;
		} else {
			builder.setMessage(contentInfo); // 更新窗口内容
			okResId = R.string.upgrade_ok;
		}
		// Already asked within the last day, unless the update is mandatory
		if (checkedDate != null
				&& DateUtil.addDays(checkedDate, 1).after(new Date())
				&& !mustUpdate) {
			Logger.logInfo("is checked version");
		} else {
			Date date = new Date();
			// Truncating to midnight makes the one-day window end at the next midnight: a prompt
			// shown at 15:00 gives checkedDate 00:00 that day, so prompts resume at 00:00 the next
			// day, not 24 hours later.
			checkedDate = new Date(date.getYear(), date.getMonth(), date
					.getDate());
			Logger.logInfo("check date:"
					+ DateFormat.format("yyyy-MM-dd", checkedDate));
			builder.setPositiveButton(okResId, new DownloadDialogClickListener()); // 更新按钮
			// A mandatory update gets no cancel button and, below, can't be dismissed with the
			// back key.
			if (!mustUpdate)
				builder.setNegativeButton(R.string.upgrade_cancel,
						new DismissDialogListener()); // 取消按钮
			if (mustUpdate) { // 强制更新无返回键
				builder.setCancelable(false);
			}
			builder.create().show();
		}
	}

	/**
	 * Queues a progress-dialog action for the next activity to run, so a dialog that can't be
	 * shown now is shown later.
	 */
	private static void resetActivityDialog() {
		ActivityBase.pendingAction = new ShowProgressDialogAction();
	}

	/**
	 * A Thread object can be started only once, so each restart builds a new one; the flags are
	 * set before start so the new thread sees them from its first step.
	 */
	final void restartDownload() {
		if (alertDialog != null) {
			try {
				alertDialog.dismiss();
			} catch (Exception ex) {
				Logger.logInfo("innerStart _alert.dismiss() error:"
						+ ex.getMessage());
			}
			alertDialog = null;
		}
		startDate = new Date();
		createDownloadThread();
		downloadActive = true;
		downloadRunning = true;
		downloadThread.start();
	}

	/**
	 * Runs only when no download is active. The check thread is built here but started only after
	 * prepareDownload succeeds. Needs downloadThread already built, as onStartCommand does. A
	 * failed preparation is reported through onDownloadFinished with error code 1. Returns true
	 * only when both threads were started.
	 */
	private boolean resumeDownload() {
		if (!downloadRunning) {
			startCheckThread();
			if (mustUpdate)
				showProgressDialog();
			if (prepareDownload()) {
				downloadActive = true;
				downloadRunning = true;
				downloadThread.start();
				checkThread.start();
				return true;
			} else
				onDownloadFinished(false, 1);
		}
		return false;
	}

	private void stopDownload() {
		downloadActive = false;
		Logger.logInfo("download stop");
		// Clearing checkedDate lets the next checkVersion show the prompt at once instead of
		// waiting a day.
		startDate = null;
		checkedDate = null;
		if (downloadRunning) {
			downloadRunning = false;
		}
	}

	/**
	 * Reads the downloadSucceeded and errorCode values stored by onDownloadFinished. Error code -1
	 * shows the storage-missing message and any other failure shows a generic one. A cancel button
	 * appears only after a successful optional update. Replaces any open alert.
	 */
	static void showDownloadResult() {
		if (alertDialog != null) {
			try {
				alertDialog.dismiss();
			} catch (Exception ex) {

			}
			alertDialog = null;
		}
		int okResId = 0;
		Context context = ActivityStack.getInstance().getCurrentActivity();

		String title;
		String contentInfo;
		okResId = R.string.ok;
		if (downloadSucceeded) {
			title = context.getResources().getString(R.string.upgrade_succeed);
			contentInfo = context.getResources().getString(
					R.string.upgrade_downloaded);
		} else {
			title = context.getResources().getString(R.string.upgrade_failed);
			if (errorCode == -1)
				contentInfo = context.getText(R.string.upgrade_sdcard_not_found)
						.toString();
			else
				contentInfo = context.getResources().getString(
						R.string.upgrade_failed_content);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		if (mustUpdate) {
			builder.setCancelable(false);
		}
		builder.setMessage(contentInfo);
		builder.setPositiveButton(okResId, new DownloadDialogOkListener());
		if (downloadSucceeded && !mustUpdate)
			builder.setNegativeButton(R.string.upgrade_cancel,
					new DownloadResultCancelListener());
		alertDialog = builder.create();
		alertDialog.show();
		Logger.logInfo("showDownloadInfo show error dialog");
	}

	public static PrmDownloadService getInstance() {
		return instance;
	}

	/**
	 * Decides like checkVersion, but without dialogs, downloads or state changes. Returns true
	 * only when the server's numeric version is above the client's and no prompt appeared within
	 * the last day. For example, server "12" and client "11" gives true. A null config, a
	 * non-numeric version (NumberFormatException) or any other exception gives false.
	 */
	public static boolean checkCanUpdate(GroupArgs config) {
		boolean ret = false;
		try {
			if (config == null) {
				Logger.logInfo("config is null");
				return false;
			}

			ArrayList updates = config.getMembers();
			currentContext();
			// Called for its side effect of creating the store before DownloadStore is read.
			getStore();
			ArrayList files = null;
			try {
				files = DownloadStore.getDownloadFiles();
			} catch (Exception ex) {
				Logger.logException("download error");
			}

			if (updates == null || updates.size() == 0) {
				files = DownloadStore.getDownloadFiles();
			} else {
				files = DownloadStore.getDownloadFiles();
				// Keep the stored file only if it matches the offered update and was already saved
				if (files == null
						|| files.size() <= 0
						|| !((AttachmentInfo) updates.get(0)).getUrl()
								.equalsIgnoreCase(
										((AttachmentInfo) files.get(0)).getUrl())
						|| !StringUtils.isNotEmpty(((AttachmentInfo) files
								.get(0)).getLocalPath())) {
					files = updates;
				}
			}
			if (files != null && files.size() > 0) {
				Logger.logInfo("Server version:" + config.getName()
						+ " client ver:"
						+ PrmEngine.getInstance().getSession().getVersion());
				int clientVersion = Integer.valueOf(PrmEngine.getInstance()
						.getSession().getVersion());
				int serverVersion = Integer.valueOf(config.getName());
				if (serverVersion > clientVersion) {
					ret = true;
				} else {
					ret = false;
				}
			}
			// Even a newer version reports false while the one-day prompt window from checkedDate
			// is still open.
			if (checkedDate != null
					&& DateUtil.addDays(checkedDate, 1).after(new Date())) {
				ret = false;
			}
		} catch (Exception e) {
			Logger.logException("checkCanUpdate error:" + e.getMessage());
		}
		return ret;
	}

	/**
	 * Acts only when the service exists and a download is running but hasn't succeeded; it then
	 * stops it, clears the error count and starts a new download thread.
	 */
	public static void startDownloadThread() {
		PrmDownloadService inst = PrmDownloadService.instance;
		try {
			if (inst != null) {
				Logger.logInfo("StartDownload thead errorCount: "
						+ PrmDownloadService.instance.errorCount+" isDownload:"+PrmDownloadService.downloadSucceeded);
				if (PrmDownloadService.instance.downloadRunning && !PrmDownloadService.downloadSucceeded) {
					try {
						PrmDownloadService.instance.stopDownload();
					} catch (Exception e) {
						Logger.logExceptionTagged("StartDownload error", e
								.getMessage());
					}
					PrmDownloadService.instance.errorCount = 0;
					PrmDownloadService.instance.restartDownload();
				}
			}
		} catch (Exception e) {
			Logger.logExceptionTagged("StartDownload error", e.getMessage());
		}
	}

	public static void checkVersion(GroupArgs updateConfig) {
		PrmDownloadService.updateConfig = updateConfig;
		Logger.logInfo("check version");
		if (updateConfig == null) {

			Logger.logInfo("config is null");
			return;
		}
		// The config's selected flag marks the update as mandatory.
		mustUpdate = updateConfig.isSelected();
		ArrayList updates = updateConfig.getMembers();
		currentContext();
		getStore();
		ArrayList files = null;
		try {
			// No attachment offered: fall back to whatever the store holds and use the "imperfect"
			// prompt text.
			if (updates == null || updates.size() == 0) {
				files = DownloadStore.getDownloadFiles();
				contentResId = R.string.upgrade_content_imperfect;
			} else {
				files = DownloadStore.getDownloadFiles();
				// Reuse the stored record only when its URL matches the offered one (ignoring
				// case) and it already has a local path; otherwise the offered list is used.
				if (files != null
						&& files.size() > 0
						&& ((AttachmentInfo) updates.get(0)).getUrl()
								.equalsIgnoreCase(
										((AttachmentInfo) files.get(0)).getUrl())
						&& StringUtils.isNotEmpty(((AttachmentInfo) files
								.get(0)).getLocalPath())) {
					oldFileFound = true;
				} else {
					files = updates;
				}

				contentResId = R.string.upgrade_content_new;
			}
			updateList = files;
			// Without a matching stored record, an in-memory newVersion with state 0 and a valid
			// downloaded count is saved to the store and put at index 0, so the earlier progress
			// counts as a found file.
			if (!oldFileFound && newVersion != null) {
				if (newVersion.getFileState() == 0
						&& newVersion.isFileValid(newVersion.getDownloaded())) {
					Logger.logInfo("checkVersion repair by ran");
					DownloadStore.saveDownloadFile(newVersion);
					if (files == null)
						files = new ArrayList();
					if (files.size() == 0)
						files.add(newVersion);
					else
						files.set(0, newVersion);
					oldFileFound = true;
				}
			}
			if (files != null && files.size() > 0) {
				AttachmentInfo updateAtt = (AttachmentInfo) files.get(0);
				Logger.logInfo("check version:"
						+ ExceptionUtils.describe(updateAtt));
				// File state 1 switches the prompt text and, below, sends the flow to the prompt
				// instead of an automatic download.
				if (updateAtt.getFileState() == 1)
					contentResId = R.string.upgrade_content_not_install;
				Logger.logInfo("Server version:" + updateConfig.getName()
						+ " client ver:"
						+ PrmEngine.getInstance().getSession().getVersion());
				int clientVersion = Integer.valueOf(PrmEngine.getInstance()
						.getSession().getVersion());
				int serverVersion = Integer.valueOf(updateConfig.getName());
				// Versions are compared as integers, so server "105" beats client "104"; equal or
				// lower versions leave everything unchanged.
				if (serverVersion > clientVersion) { // 更新版本号大于当前版本
					newVersion = updateAtt;
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED))
						sdCardMissing = true;
					String strPath = "";
					if (StringUtils.isNotEmpty(newVersion.getLocalPath())) {
						strPath = newVersion.getLocalPath();
					}
					Logger.logInfo("check update isFindOldFile:" + oldFileFound
							+ " isInstall:" + newVersion.getFileState()
							+ " canotFindSdCard:" + sdCardMissing
							+ " fileSize:" + newVersion.getSize() + " filePath:"
							+ strPath);
					// A reusable record with state other than 1 and mounted storage downloads with
					// no prompt. For a mandatory update the progress dialog is shown now, or
					// queued when the app is in the background.
					if (oldFileFound && newVersion.getFileState() != 1
							&& !sdCardMissing) {
						startUpdateService(); // 更新下载
						if (mustUpdate) {
							if (!ActivityStack.getInstance().isInBackground()) {
								showProgressDialog();
							} else {
								resetActivityDialog();
							}
						}
					} else if (alertDialog == null || !downloadSucceeded) {
						if (!ActivityStack.getInstance().isInBackground()) {
							showUpgradeDialog();
						} else
							ActivityBase.pendingAction = new ShowUpgradeDialogAction();
					}
				}
			} else {
				Logger.logInfo("check version con't find files");
			}
		} catch (Exception e) {
			e.printStackTrace();
			StackTraceElement[] stackEs = e.getStackTrace();
			for (StackTraceElement element : stackEs) {
				Logger.logException("check install error:" + "ClassName:"
						+ element.getClassName() + "getFileName:"
						+ element.getFileName() + "getLineNumber:"
						+ element.getLineNumber() + "getMethodName:"
						+ element.getMethodName());
			}
			e.printStackTrace();
		}

	}

	/**
	 * Indeterminate, non-cancelable dialog shown during a mandatory update; onDownloadFinished
	 * dismisses it.
	 */
	static ProgressDialog upgradeProgressDialog;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Registers this as the static instance. The notification is built only when none exists;
	 * tapping it reopens MainActivity single-top with action "download". refreshProgress then
	 * posts the current percent when an attachment is known.
	 */
	@Override
	public void onCreate() {
		instance = this;
		if (notification == null) {
			notificationManager = (NotificationManager) instance
					.getSystemService(NOTIFICATION_SERVICE);
			notification = new Notification(R.drawable.icon, instance
					.getText(R.string.upgrade_title), System
					.currentTimeMillis());
			notification.flags = Notification.FLAG_NO_CLEAR;
			Intent notificationIntent = new Intent(instance, MainActivity.class);
			notificationIntent.setAction("download");
			notificationIntent.putExtra("fromNotificationTitle", "");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtras(new Bundle());
			notification.contentView = new RemoteViews(
					instance.getPackageName(), R.layout.download_notification);
			notification.contentIntent = PendingIntent.getActivity(instance, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView.setTextViewText(
					R.id.download_notificationTitle,
					instance.getString(R.string.app_name) + "-"
							+ instance.getString(R.string.upgrade_notify_title));
		}
		refreshProgress();
		Logger.logInfoTagged("PrmDownloadService", "Received onCreate");

	}

	@Override
	public void onDestroy() {
		Logger.logInfoTagged("PrmDownloadService", "Received onDestroy");
		super.onDestroy();
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. A new download
	 * thread and a zero error count are set up before resumeDownload, which needs both.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		{
			Logger.logInfoTagged("PrmDownloadService", "Received start id "
					+ startId + ": " + intent + " isNotAutoStart:"
					+ notAutoStart);
			if ((notAutoStart)) {
				this.createDownloadThread();
				this.errorCount = 0;
				resumeDownload();
			}
			return START_STICKY;
		}
	}

	/**
	 * The parameters share names with the static fields, so the fields are set below through the
	 * class name.
	 */
	static void onDownloadFinished(boolean downloadSucceeded,
			int errorCode) {
		Logger.logInfo("download ok error count:" + errorCode);
		downloadActive = false;

		if (upgradeProgressDialog != null) {
			try {
				upgradeProgressDialog.dismiss();
			} catch (Exception ex) {
			}
			upgradeProgressDialog = null;
		}
		if (alertDialog != null) {
			try {
				alertDialog.dismiss();
			} catch (Exception ex) {
			}
			alertDialog = null;
		}
		PrmDownloadService.downloadSucceeded = downloadSucceeded;
		PrmDownloadService.errorCode = errorCode;
		// A mandatory update installs at once and shows no result dialog.
		if (downloadSucceeded && mustUpdate) {
			finishUpgrade(true);
		} else {
			if (downloadSucceeded) {
				// A finished optional download turns the notification clearable and plays the
				// default sound, vibration and lights.
				if (notification != null) {
					notification.defaults = Notification.DEFAULT_ALL;
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notificationManager.notify(101, notification);
				}
			}
			try {
				Logger.logInfo("set setDownloadNotify");
				// The result action is queued so a later activity can show it. In the foreground
				// it is shown at once; in the background only success gets a short countdown
				// toast.
				ShowDownloadResultAction cb = new ShowDownloadResultAction();
				try {
					ActivityBase.pendingAction = cb;
				} catch (Exception ex) {

				}
				if (!ActivityStack.getInstance().isInBackground()) {
					PrmDownloadService.showDownloadResult();
				} else {
					if (PrmDownloadService.downloadSucceeded) {
						Context ctx = PrmDownloadService.currentContext();
						CountdownToast toast = new CountdownToast(
								ctx,
								ctx
										.getString(R.string.upgrade_ok_toast_info));
						toast.shortenDuration();
						toast.start();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				StackTraceElement[] stackEs = ex.getStackTrace();
				for (StackTraceElement element : stackEs) {
					Logger.logException("check install error:" + "ClassName:"
							+ element.getClassName() + "getFileName:"
							+ element.getFileName() + "getLineNumber:"
							+ element.getLineNumber() + "getMethodName:"
							+ element.getMethodName());
				}
			}
			Logger.logInfo("send notify");
		}

	}

	/**
	 * Does nothing without newVersion. A mandatory update first sends the user to the home screen.
	 * When storage isn't mounted, a notice appears only if the service instance is gone; otherwise
	 * the package installer is launched. Notification 101 is removed. A mandatory update then
	 * stops the service and the engine and ends the process.
	 */
	static void finishUpgrade(boolean gotoHome) {
		if (newVersion != null) {
			Logger.logInfo("isMastUpdate:" + mustUpdate);
			if (mustUpdate && gotoHome) {
				try {
					Intent homeIntent = new Intent(Intent.ACTION_MAIN);
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					ActivityStack.getInstance().getCurrentActivity()
							.startActivity(homeIntent);
				} catch (Exception ex) {
					Logger.logInfo("PrmDownloadService Goto MainError"
							+ ex.getMessage());
				}
			}
			Logger.logInfo("startactivity install");
			String sdState = android.os.Environment
					.getExternalStorageState();
			if (!sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
				Context ctx = ActivityStack.getInstance()
						.getCurrentActivity();
				if (instance == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(ctx.getResources().getString(
							R.string.upgrade_title));
					builder.setMessage(R.string.upgrade_sdcard_not_found);
					builder.setPositiveButton(R.string.ok,
							new ExitDialogClickListener());
					builder.show();
				}
			} else {
				Intent intent = buildInstallIntent();
				Context ctx = currentContext();
				ctx.startActivity(intent);

			}
			if (notification != null) {
				try {
					notificationManager.cancel(101);
				} catch (Exception ce) {

				}
				notification = null;
			}
			if (mustUpdate) {
				shutdown();
				PrmEngine.getInstance().destroy();
				try {
					currentContext().stopService(null);
				} catch (Exception ce) {

				}
				System.exit(0);
			}
		}
	}

	/**
	 * Creates the store on first use; shutdown drops it so the next call builds a new one.
	 */
	public static DownloadStore getStore() {
		if (store == null) {
			store = new DownloadStore();
		}
		return store;
	}

	/**
	 * Sets notAutoStart so onStartCommand will download. It scans the up to 30 running services
	 * reported for this class: when absent, startService leads to onCreate and onStartCommand;
	 * when present, the existing instance restarts its download and a new check thread in place.
	 * Any open alert is then closed.
	 */
	public static final void startUpdateService() {
		notAutoStart = true;
		Context ctx = currentContext();
		boolean serviceRunning = false;
		ActivityManager am;
		try {
			am = (ActivityManager) ActivityStack.getInstance()
					.getCurrentActivity()
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(30);
			for (ActivityManager.RunningServiceInfo node : runningServices) {
				if (PrmDownloadService.class.getName().equals(
						node.service.getClassName())) {
					serviceRunning = true;
					break;
				}
			}
		} catch (Exception ce) {
			Logger.logInfo("PrmDownloadService getSystemService error:"
					+ ce.getMessage());
		}
		if (!serviceRunning) {
			ctx.startService(new Intent(ctx, PrmDownloadService.class));
		} else {
			downloadActive = true;
			getInstance().restartDownload();
			PrmDownloadService.getInstance().errorCount = 0;
			PrmDownloadService.getInstance().startCheckThread();
			PrmDownloadService.getInstance().checkThread.start();
		}
		if (alertDialog != null) {
			try {
				alertDialog.dismiss();
			} catch (Exception ex) {

			}
			alertDialog = null;
		}
	}

	/**
	 * Clears newVersion in any case; everything else, including stopping and forgetting the
	 * instance, runs only when an instance exists.
	 */
	public static void shutdown() {
		try {
			PrmDownloadService.newVersion = null;
			if (PrmDownloadService.instance != null) {
				if (notification != null) {
					notificationManager.cancel(101);
					notification = null;
					notificationManager = null;
				}
				store = null;
				if (updateList != null) {
					updateList.clear();
					updateList = null;
				}
				notification = null;
				notificationManager = null;
				getInstance().stopDownload();
				getInstance().stopSelf();
				PrmDownloadService.instance = null;
			}
		} catch (Exception ex) {
			Logger.logException("stop PrmDownloadService error");
		}
	}

	/**
	 * Besides stopping this service and the engine, it also asks PrmService to exit, and forgets
	 * the progress dialog.
	 */
	static void exitApplication() {
		shutdown();
		PrmEngine.getInstance().destroy();
		try {
			currentContext().stopService(null);
		} catch (Exception ce) {

		}
		try {
			if (PrmService.getInstance() != null) {
				PrmService.getInstance().exitPrm();
			}
		} catch (Exception ex) {
			Logger.logException("stop PrmService error");
		}
		upgradeProgressDialog = null;
	}

	/**
	 * Called after each chunk is written; a good chunk clears the error count, so only errors in a
	 * row abort the download.
	 */
	static void onBufferWritten(PrmDownloadService service) {
		service.errorCount = 0;
	}

	/**
	 * Swaps in a new, unstarted check thread; callers start it themselves.
	 */
	private void startCheckThread() {
		if (checkThread != null)
			try {
				checkThread.stop();
			} catch (Exception ex) {

			}
		checkThread = null;
		checkThread = new DownloadCheckThread(this);
		checkThread.setName("CheckDownloadThread");

	}

	/**
	 * Builds a new, unstarted thread around DownloadRunnable, because a finished Thread can't be
	 * started again.
	 */
	private void createDownloadThread() {
		this.downloadThread = null;
		this.downloadThread = new Thread(new DownloadRunnable(this));
		downloadThread.setName("PRMDownloadThread");
	}

	/**
	 * The percent is computed from the downloaded count only when the attachment says that count
	 * is valid, otherwise from 0. A size of 0 skips the update and so avoids dividing by zero.
	 * Needs the notification to exist whenever newVersion is set.
	 */
	static void refreshProgress() {
		if (newVersion != null) {
			int curpercent = 0;
			int startPos = 0;
			if (newVersion.isFileValid(newVersion.getDownloaded())) {
				startPos = newVersion.getDownloaded();
			}
			int totalSize = 0;
			if (newVersion != null)
				totalSize = newVersion.getSize();
			else
				totalSize = PrmDownloadService.instance.totalBytes;
			if (totalSize != 0) {
				if (newVersion != null) {
					// For example, 512000 downloaded of 2048000 bytes gives 0.25 * 100 = 25, shown
					// as "25%".
					curpercent = (int) ((double) startPos
							/ (double) totalSize * 100);
				}
				Logger.logInfo("reSetPercent curpercent:" + curpercent
						+ " startPos:" + startPos);
				notification.defaults = Notification.DEFAULT_LIGHTS;
				notification.flags = Notification.FLAG_NO_CLEAR;
				notification.contentView.setProgressBar(
						R.id.download_notificationProgress, 100, curpercent,
						false);
				notification.contentView.setTextViewText(
						R.id.download_notificationPercent, curpercent + "%");
				notificationManager.notify(101, notification);
			}
		}

	}

	/**
	 * Outcome of the last finished download, stored by onDownloadFinished and read by
	 * showDownloadResult.
	 */
	static boolean downloadSucceeded = false;
	private static int errorCode = 0;

	/**
	 * Returns true when the target file is ready. A stored record with the same URL and a local
	 * path is reused; a mismatched or pathless record clears the store, and a new empty file is
	 * created and saved. The method then needs newVersion to be non-null. Returns false when
	 * nothing was chosen, storage isn't mounted or a step throws.
	 */
	private boolean prepareDownload() {
		boolean needDownload = false;
		if (updateList != null && updateList.size() > 0)
			needDownload = true;
		if (needDownload) {
			File sdCardDir;
			if (!Environment.MEDIA_MOUNTED
					.equals(Environment.getExternalStorageState()))
				return false;
			else
				sdCardDir = new File(Environment.getExternalStorageDirectory(),
						this.downloadDirName);
			try {
				if (!sdCardDir.exists()) {
					sdCardDir.mkdir();
				}
				Logger.logInfo("cur download path:" + sdCardDir.getAbsolutePath());
				int downBytes = 0;
				File downloadFile = null;
				totalBytes = 0;
				needDownload = true;
				ArrayList files = DownloadStore.getDownloadFiles();
				if (files != null && files.size() > 0) {
					if (((AttachmentInfo) updateList.get(0)).getUrl()
							.equalsIgnoreCase(
									((AttachmentInfo) files.get(0)).getUrl())) {
						if (StringUtils.isNotEmpty(((AttachmentInfo) files
								.get(0)).getLocalPath())) {
							needDownload = false;
						} else {
							DownloadStore.clearDownloads();
						}
					} else {
						DownloadStore.clearDownloads();
					}
				}
				Logger.logInfo("update file is not exists:" + needDownload);
				if (needDownload) {
					AttachmentInfo att = (AttachmentInfo) updateList.get(0);
					this.totalBytes = this.totalBytes + att.getSize();
					downloadFile = new File(sdCardDir.getPath(), att.getName());
					// Rejects attachment names such as "../x" that would resolve outside the
					// download folder.
					if (!isInsideDir(sdCardDir, downloadFile)) {
						throw new IOException("invalid file name: " + att.getName());
					}
					att.setLocalPath(downloadFile.getAbsolutePath());
					att.setDownloaded(downBytes);
					if (downloadFile.exists()) {
						downloadFile.delete();
					}
					downloadFile.createNewFile();
					Logger.logInfo("update file createfile ok"
							+ downloadFile.getAbsolutePath());
					DownloadStore.saveDownloadFile(att);
					newVersion = att;
				}
				// A reused record whose downloaded count is invalid starts over: the file is
				// recreated empty and the count is set to 0.
				if (!newVersion.isFileValid(newVersion.getDownloaded())) {

					downloadFile = new File(sdCardDir.getPath(), newVersion.getName());
					if (!isInsideDir(sdCardDir, downloadFile)) {
						throw new IOException("invalid file name: " + newVersion.getName());
					}
					newVersion.setLocalPath(downloadFile.getAbsolutePath());
					newVersion.setDownloaded(0);
					if (downloadFile.exists()) {
						downloadFile.delete();
					}
					downloadFile.createNewFile();
					Logger.logInfo("update file createfile ok 1");
				}
				return true;
			} catch (Exception ex) {
				// Deletes leftover files in the download folder for entries that have no local
				// path and nothing downloaded.
				for (int i = 0; i < updateList.size(); i++) {

					if (!StringUtils
							.isNotEmpty(((AttachmentInfo) updateList.get(i))
									.getLocalPath())) {
						File tempFile = new File(sdCardDir.getPath(),
								((AttachmentInfo) updateList.get(i)).getName());
						if (tempFile.exists()
								&& isInsideDir(sdCardDir, tempFile)
								&& ((AttachmentInfo) updateList.get(i))
										.getDownloaded() == 0) {
							tempFile.delete();
						}
					}
				}
				Logger.logInfo("canDownload error" + ex.getMessage());
			}
		}
		return false;
	}

	/**
	 * Compares canonical paths with a trailing separator, so a sibling folder sharing the prefix
	 * fails. For dir /sdcard/d and file /sdcard/d2/a.apk, the base "/sdcard/d/" is not a prefix.
	 * Any IOException yields false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Marks the downloaded file executable through a shell chmod, then returns an ACTION_VIEW
	 * intent with the APK MIME type. NEW_TASK is added because the caller may start it from a
	 * non-activity context.
	 */
	private static Intent buildInstallIntent() {
		String command = "chmod +x " + newVersion.getLocalPath();
		try {
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Uri uri = Uri.fromFile(new File(newVersion.getLocalPath()));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		return intent;
	}

	/**
	 * Always dismisses and recreates the dialog on the current activity, which must exist. It also
	 * queues the progress action so a later activity shows it again.
	 */
	static void showProgressDialog() {
		if (upgradeProgressDialog != null)
			try {
				upgradeProgressDialog.dismiss();
			} catch (Exception ex) {

			}
		upgradeProgressDialog = null;
		if (upgradeProgressDialog == null) {
			upgradeProgressDialog = new ProgressDialog(ActivityStack
					.getInstance().getCurrentActivity());
			upgradeProgressDialog.setMessage(ActivityStack.getInstance()
					.getCurrentActivity().getText(R.string.now_upgrade));
			upgradeProgressDialog.setIndeterminate(true);
			upgradeProgressDialog.setCancelable(false);
			resetActivityDialog();

		}
		upgradeProgressDialog.show();
	}

	/**
	 * Only errors in a row count, since onBufferWritten resets the counter. Errors 1 to 3 restart
	 * the download while it is running; the fourth (count 4) sends message -2 to the handler
	 * instead.
	 */
	final void onCheckError() {
		errorCount++;
		Logger.logInfo("download checkError count:" + errorCount);
		if (errorCount > 3) {
			handler.sendEmptyMessage(-2);
		} else {
			if (downloadRunning)
				this.restartDownload();
		}
	}
}
