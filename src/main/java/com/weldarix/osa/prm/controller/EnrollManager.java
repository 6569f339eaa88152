/*
 * Drives phone-number enrollment as a state machine over EnrollStatus. Requests go to PrmEngine: a
 * verify image fetch, a quick enroll, or an enroll with the image code. The Enroll responses that
 * reach onMessage are mapped from error code and sequence to new states, which updateState pushes
 * to every StatusCallback. On code 5 the returned identity and key are stored in the account
 * cache, the service is marked logged in and login starts. Offline verify image fetches retry
 * three times, three seconds apart, before reporting EnrollNetWorkError.
 */
package com.weldarix.osa.prm.controller;

import android.os.Handler;

import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.callback.EnrollStatus;
import com.weldarix.osa.prm.callback.StatusCallback;
import com.weldarix.osa.prm.controller.account.AccountInfo;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.log.NetworkStatus;
import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.request.EnrollRequest;
import com.weldarix.osa.prm.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public final class EnrollManager extends CallbackManager {
	private EnrollStatus state;

	/**
	 * Set only by updateState; ReConnected uses it to tell whether a network error came straight
	 * from EnrollInit.
	 */
	private EnrollStatus previousState;

	/**
	 * Filled from the response fingerprint for code 1, code 2 with sequence 1, and code 4 with
	 * sequence 1; cleared after a successful enrollment.
	 */
	private byte[] verifyImageData;

	/**
	 * Counts offline retries and is reset only when the limit is hit. Counts 0, 1 and 2 each post
	 * a retry, and at 3 the state becomes EnrollNetWorkError.
	 */
	private int verifyImageCount = 0;

	EnrollManager() {
		verifyImageCount = 0;
		state = EnrollStatus.EnrollInit;
	}

	/**
	 * Records the old state before notifying, so callbacks can read previousState through the
	 * manager.
	 */
	private void updateState(EnrollStatus newState) {
		previousState = state;
		state = newState;

		Iterator it = callbacks.iterator();
		StatusCallback statusCallback = null;
		while (it.hasNext()) {
			statusCallback = (StatusCallback) it.next();
			statusCallback.onStatusChanged(newState);
		}
	}

	/**
	 * Sets the state without notifying callbacks and leaves previousState unchanged.
	 */
	public final void setState(EnrollStatus enrollStatus) {
		this.state = enrollStatus;
	}

	/**
	 * Goes back to EnrollInit without telling callbacks, and fetches a new verify image.
	 */
	public final void reset() {
		setState(EnrollStatus.EnrollInit);
		getVerifyImage();
	}

	@Override
	public final void onMessage(Object o) {
		BaseMessage msg = (BaseMessage) o;

		switch (msg.getKind()) {
		// Retries the image fetch only for a network error reached from EnrollInit. The state is
		// set directly, so callbacks hear nothing until the fetch answers.
		case ReConnected:
			if (state == EnrollStatus.EnrollNetWorkError
					&& previousState == EnrollStatus.EnrollInit) {
				state = EnrollStatus.EnrollInit;
				getVerifyImage();
			}
			break;
		case Enroll:
			EnrollRequest rsp = (EnrollRequest) msg;

			Logger.logInfo("handleEnrollMessage rsp.getStatus = "
					+ rsp.getErrorCode());
			// The engine is marked inactive for every response. Code 3 outside debug mode and code
			// 4 with sequence 2 turn it back on.
			PrmEngine.getInstance().markInactive();

			switch (rsp.getErrorCode()) {
			case 1:
				verifyImageData = rsp.getFingerprint();
				updateState(EnrollStatus.VerifyImageSuccess);
				break;

			// Sequence 1 brings a new image, sequence 2 moves to SMS verification, and any other
			// value ends in an update or unknown-failure state depending on canUpdate.
			case 2:
				Logger.logInfo("rsp.getNextOperate() =  " + rsp.getSequence());
				if (rsp.getSequence() == 1) {
					verifyImageData = rsp.getFingerprint();
					updateState(EnrollStatus.VerifyImageFailed);
				} else if (rsp.getSequence() == 2) {
					updateState(EnrollStatus.VerifyImageNextVerifySms);
				} else {
					if (PrmService.getInstance().getLoginManager()
							.canUpdate()) {
						updateState(EnrollStatus.VerifyFailedNextUpdated);
					} else {
						updateState(EnrollStatus.VerifyFailedNextUnkown);
					}
				}

				break;

			case 3:
				// Code 3 changes no state, so callbacks are not told; the SMS watch is skipped in
				// debug mode, where the core enrolls with a fixed code.
				if (!Utility.debugMode) {
					PrmEngine.getInstance().markActive();
				}
				break;

			// Sequence 0 is a plain SMS failure, and sequence 1 falls back to a new verify image.
			case 4:
				Logger.logInfo("rsp.getNextOperate() =  " + rsp.getSequence());
				if (rsp.getSequence() == 0) {
					updateState(EnrollStatus.SmsFailed);
				} else if (rsp.getSequence() == 1) {
					verifyImageData = rsp.getFingerprint();
					updateState(EnrollStatus.SmsFailedNextVerifyImage);
				} else if (rsp.getSequence() == 2) {
					PrmEngine.getInstance().markActive();
				} else {
					if (PrmService.getInstance().getLoginManager()
							.canUpdate()) {
						updateState(EnrollStatus.VerifyFailedNextUpdated);
					} else {
						updateState(EnrollStatus.VerifyFailedNextUnkown);
					}
				}
				break;

			case 5: {
				AccountManager accountManager = PrmService.getInstance()
						.getAccountManager();

				AccountInfo info = accountManager.getAccountCache();
				info.setUuid(rsp.getFingerprint());

				info.setPrivateKey(rsp.getSignature());
				updateState(EnrollStatus.EnrollSuccess);

				PrmService.getInstance().setStateLoggedIn();
				PrmService.getInstance().getSettings().setAutoBoot(true);

				// The enrollment date is stored as year/month/day separated by slashes.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
				String dateString = formatter.format(new Date());
				accountManager.getAccountCache().setTime(dateString);
				// set IMSI to AccountCache after enroll success
				accountManager.getAccountCache().setImsi(
						Utility.getSubscriberId(PrmService.getInstance()));
				accountManager.saveAccount();

				PrmService.getInstance().getLoginManager().login();
				verifyImageData = null;
				// Set directly after callbacks saw EnrollSuccess, so the next enrollment starts
				// from EnrollInit without another notification.
				state = EnrollStatus.EnrollInit;
			}
				break;

			case 6:
				updateState(EnrollStatus.SmsFrequently);
				break;

			case 7:
				updateState(EnrollStatus.QuickEnroll);
				break;

			case 8:
				updateState(EnrollStatus.TelError);
				break;

			case 10:
				updateState(EnrollStatus.SmsTime);
				break;

			case -4:
				updateState(EnrollStatus.EnrollNetWorkError);
				break;

			default:
				updateState(EnrollStatus.EnrollFailed);
				Logger.logInfo("handleEnrollMessage error");
			}

			// An update download starts for every code outside 1, 2, 3, 5, 7, 8 and 10, so code 6
			// shows SmsFrequently and then starts a download.
			if ((rsp.getErrorCode() != 5) && (rsp.getErrorCode() != 1)
					&& (rsp.getErrorCode() != 3) && (rsp.getErrorCode() != 2)
					&& (rsp.getErrorCode() != 8) && (rsp.getErrorCode() != 10)
					&& (rsp.getErrorCode() != 7)) {
				Logger.logInfo("Enroll UpdatePrmApk");
				PrmService.getInstance().getLoginManager().startDownload();
			}
			break;
		}
	}

	/**
	 * Stores the number in the account cache before sending. A missing config is requested, but
	 * the enrollment does not wait for it.
	 */
	public final void quickEnroll(String telNum) {
		Logger.logInfo("EnrollManager.quickEnroll()");

		if (!NetworkStatus.isNetworkAvailable(PrmService.getInstance())) {
			updateState(EnrollStatus.EnrollNetWorkError);
		} else {
			if (!PrmService.getInstance().getLoginManager().isConfigLoaded()) {
				PrmService.getInstance().getLoginManager().requestConfig();
			}

			PrmService.getInstance().getAccountManager().getAccountCache()
					.setTelNum(telNum);
			PrmEngine.getInstance().startEnroll(telNum);
		}
	}

	/**
	 * Same checks as quickEnroll, but sends the verify image text with the number.
	 */
	public final void enroll(String telNum, String verifyImage) {
		Logger.logInfo("EnrollManager.enroll()");

		if (!NetworkStatus.isNetworkAvailable(PrmService.getInstance())) {
			updateState(EnrollStatus.EnrollNetWorkError);

		} else {
			if (!PrmService.getInstance().getLoginManager().isConfigLoaded()) {
				PrmService.getInstance().getLoginManager().requestConfig();
			}

			PrmService.getInstance().getAccountManager().getAccountCache()
					.setTelNum(telNum);
			PrmEngine.getInstance().enroll(telNum, verifyImage);
		}
	}

	/**
	 * Online, this sends an enrollment start with an empty number to the server picked below.
	 */
	public final void getVerifyImage() {
		Logger.logInfo("EnrollManager.getVerifyImage()");

		if (!NetworkStatus.isNetworkAvailable(PrmService.getInstance())) {
			if (verifyImageCount < 3) {
				Logger.logInfo("_getVerifyImageCount = " + verifyImageCount);
				verifyImageCount++;

				Handler handler = new Handler();
				handler.postDelayed(new VerifyImageRunnable(this), 3000L);
			} else {
				verifyImageCount = 0;
				updateState(EnrollStatus.EnrollNetWorkError);
			}
		} else {
			String ndsUrl = "";

			// The base URL is chosen before the send, so the request goes to the server picked by
			// testEnvironment.
			if (Utility.testEnvironment) {
				ndsUrl = PrmService.getInstance().getString(
						R.string.tnds_address);
			} else {
				ndsUrl = PrmService.getInstance()
						.getString(R.string.nds_address);
			}

			PrmEngine.getInstance().setBaseUrl(ndsUrl);

			PrmEngine.getInstance().startEnroll("");
		}
	}

	public final byte[] getVerifyImageData() {
		return verifyImageData;
	}

	public final EnrollStatus getState() {
		return state;
	}
}
