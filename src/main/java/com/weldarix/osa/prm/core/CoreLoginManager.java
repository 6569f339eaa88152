/*
 * Runs the client's login session with a server given as host:port. Full registration has two
 * steps: reg1 sends a modular-exponentiation public value, and reg2 sends a SHA-1 proof built from
 * the server's reply. A quick login reuses the cached proof values. Keepalives run on an adaptive
 * interval, and reconnects follow a jittered backoff. Requests go out through sendRequest with a
 * task id, and the transport later calls handle with the same SendTask, whose id selects the reply
 * branch (0 reg1, 1 reg2, 2 quick login, 3 keepalive, 4 logout); outcomes are posted to the
 * handler as what=3 messages. checkKeepAlive either sends a due keepalive or, when there is no
 * session, retries registration, while the registering flag keeps a second registration from
 * starting while one is pending.
 */
package com.weldarix.osa.prm.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.log.NetworkStatus;
import com.weldarix.osa.prm.core.model.DhParams;
import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.model.SendTask;
import com.weldarix.osa.prm.core.notify.KickOffNotify;
import com.weldarix.osa.prm.core.request.QuickRegRequest;
import com.weldarix.osa.prm.core.request.RegRequest;
import com.weldarix.osa.prm.stack.KmppStack;
import com.weldarix.osa.prm.kmpp.KmppConnection;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.Epid;
import com.weldarix.osa.prm.kmpp.model.ErrorCondition;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.ResourceId;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.DateUtil;
import com.weldarix.osa.prm.utils.StringUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

final class CoreLoginManager extends BaseTaskHandler {

	// indicate if we are already logged
	private boolean clientLoggedIn;

	/**
	 * Set by a kick in a keepalive reply or by markKicked; while set, checkKeepAlive uses a 60
	 * second retry delay, and it is cleared when that retry fires.
	 */
	private boolean kicked;

	/**
	 * Used as the attribute tag read from reg2 replies as the server's maximum keepalive interval,
	 * and from keepalive replies, where a zero value means the client was kicked.
	 */
	private byte versionTag = 16;

	/**
	 * Reconnect delays in seconds, stepped through by reconnectIndex; checkKeepAlive increments
	 * the index before reading, so after a reset the first retry uses 30, and past the end it
	 * stays at the last entry.
	 */
	private int[] reconnectDelays = new int[] { 0, 30, 180, 600, 1200, 1800,
			2400, 3000, 3600 };

	private int reconnectIndex;

	private CoreDispatchManager dispatcher;

	/**
	 * Floor for the keepalive interval; reduceKeepAlive and the shrinking branch of
	 * updateKeepAlive never push a value below it.
	 */
	private int minKeepAliveSec;

	/**
	 * True after a successful reg2 or keepalive reply; sendKeepAlive clears it, so it tells
	 * updateKeepAlive whether to grow or shrink the interval.
	 */
	private boolean keepAliveActive;

	/**
	 * Gap in seconds at or below which updateKeepAlive stops moving halfway toward its target.
	 */
	private int keepAliveThresholdSec;

	/**
	 * Counts failed registration replies; a failure is reported only once this exceeds
	 * maxLoginFail, so with the default of 1 the first failure is silent and the second is
	 * reported.
	 */
	private int loginFailCount;

	private int maxLoginFail;

	/**
	 * Set while a reg1, reg2 or quick login is in flight; connectCas, tryQuickRegister, quickLogin
	 * and checkKeepAlive do not start another while it is set.
	 */
	private boolean registering = false;

	/**
	 * prime and randomExponent are chosen in sendReg1 and needed again by computeSessionProof, so
	 * reg1 must precede reg2 on the same instance.
	 */
	private BigInteger prime;

	private BigInteger randomExponent;

	/**
	 * Derived from the reg1 reply nonce and from serverSeed inside computeSessionProof.
	 */
	private BigInteger peerValue;

	private BigInteger scramble;

	/**
	 * Marks a keepalive sent by quickKeepAlive; its reply does not change the interval tuning.
	 */
	private boolean quickKeepAlive;

	/**
	 * True while a session is authenticated after reg2 or a quick login; it switches
	 * checkKeepAlive between keepalive mode and reconnect mode.
	 */
	private boolean quickLoggedIn;

	/**
	 * Values cached from the last full registration; clientPublic and clientProof feed the quick
	 * login response, and clearSessionState drops them all.
	 */
	private byte[] clientPublic = null;

	private byte[] salt = null;

	private byte[] nonce = null;

	private byte[] clientProof;

	/**
	 * The server's reg2 confirmation, later hashed with the quick login reply to verify that
	 * reply.
	 */
	private byte[] serverQuickResponse;

	private byte[] sessionKey;

	private byte[] sharedHash;

	/**
	 * Cached SHA-1 of clientPublic and clientProof, reset to null whenever computeSessionProof
	 * builds a new proof.
	 */
	private byte[] quickResponse;

	private int checkStatus;

	/**
	 * Current keepalive interval in seconds; it is zero until the first reg2 reply sets it.
	 */
	private int keepAliveSec;

	/**
	 * Seconds to wait after lastKeepAlive before the next reconnect attempt while there is no
	 * session.
	 */
	private int retryDelaySec;

	private Date epochTime = new Date(Date.UTC(2010, 1, 1, 0, 0, 0));

	private String casHost;

	private int casPort;

	/**
	 * Upper bound taken from the reg2 reply; maxSuccKeepAliveSec is the last interval that got a
	 * keepalive reply, and minFailKeepAliveSec is the interval at the last failure.
	 */
	private int maxKeepAliveSec;

	private int maxSuccKeepAliveSec;

	private int minFailKeepAliveSec;

	private Handler connectHandler;

	/**
	 * Supplied through setServerSeed; it must be set before reg2, since computeSessionProof parses
	 * it.
	 */
	private byte[] serverSeed;

	/**
	 * Time base for both keepalive expiry and the reconnect delay; it is reset on each send,
	 * success, failure and reconnect.
	 */
	private Date lastKeepAlive;

	private int keepAliveFailCount;

	/**
	 * Attached as the result of every message from sendResult; login clears it.
	 */
	private Object pendingData;

	/**
	 * Only sets defaults; no connection is made until login marks the client as logged in and a
	 * later call connects.
	 */
	public CoreLoginManager(final Handler handler, final KmppStack kmppStack,
			Handler connectHandler, CoreDispatchManager manager) {
		super(handler, kmppStack);

		this.casHost = null;
		this.casPort = 0;
		this.keepAliveSec = 0;
		this.minKeepAliveSec = 240;
		reconnectIndex = 0;
		this.maxKeepAliveSec = 0;
		this.minFailKeepAliveSec = 0;
		this.maxSuccKeepAliveSec = 0;
		this.clientLoggedIn = false;
		this.keepAliveActive = false;
		this.keepAliveThresholdSec = 15;
		this.retryDelaySec = 0;
		this.keepAliveFailCount = 0;
		this.registering = false;
		this.loginFailCount = 0;
		this.maxLoginFail = 1;
		this.quickKeepAlive = false;
		this.kicked = false;
		this.dispatcher = null;
		quickLoggedIn = false;
		pendingData = null;
		this.connectHandler = connectHandler;
		this.lastKeepAlive = new Date();
		this.dispatcher = manager;
		checkStatus = 0;
	}

	/**
	 * Cuts the interval to two thirds, never below minKeepAliveSec, and returns values at or under
	 * the floor unchanged: 600 gives 400, 300 gives 200 which is raised to 240, and 0 stays 0.
	 */
	private int reduceKeepAlive(final int value) {
		int keepAlive = value;
		if (keepAlive > minKeepAliveSec) {
			keepAlive = keepAlive / 3 * 2;
			if (keepAlive < minKeepAliveSec) {
				keepAlive = minKeepAliveSec;
			}
		}
		return keepAlive;
	}

	/**
	 * Posts a what=3 message wrapping a RegRequest built from the reply (null on local failures)
	 * with the given error code; the tid is attached only when positive, and callers pass 0 when
	 * there is none.
	 */
	private void sendResult(final ResponsePacket responsePacket,
			final int errorStatus, Object payload, int tid) {
		Message msg = null;
		RegRequest regAck = new RegRequest(responsePacket);
		regAck.setErrorCode(errorStatus);
		if (tid > 0) {
			regAck.setState(tid);
		}
		msg = new Message();
		msg.what = 3;
		regAck.setExtra(payload);
		regAck.setResult(pendingData);
		msg.obj = regAck;
		this.handler.sendMessage(msg);
	}

	/**
	 * The task id is what handle switches on when the transport reports back; keepalives (id 3)
	 * get a 10 second timeout.
	 */
	private void sendRequest(RequestPacket packet, final int sendTaskId) {
		SendTask sendTask = new SendTask(this, sendTaskId);
		final Transaction transaction = this.transport.createOutgoing(packet,
				sendTask);
		if (sendTaskId == 3) {
			transaction.setTimeoutSec(10);
		}
		// The task must hold the transaction before sending, because handle reads the reply and
		// the tid from it.
		sendTask.setContent(transaction);
		transaction.send();
	}

	/**
	 * Falls back to a full reg1 for a logged-in client when nothing is pending. With isClose the
	 * transport is stopped first, so connectIfReady restarts it through connectCas, which does its
	 * own quick login or reg1, and returns false so reg1 is not sent twice.
	 */
	private void tryQuickRegister(final boolean isClose) {
		Logger.logInfo("CoreLoginManager start quick reg1 isClose:" + isClose);
		if (clientLoggedIn && !this.registering) {
			if (isClose) {
				transport.stop();
			}

			if (connectIfReady()) {
				try {
					Logger.logInfo("CoreLoginManager run quick reg1");
					sendReg1(SequenceGenerator.next());
				} catch (Exception ex) {
					Logger.logExceptionTagged(
							"CoreLoginManager quicklogin error",
							ex.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Sends task 2 with the same address and id attributes as reg1, plus the cached quick response
	 * under tag 18 and clientPublic under tag 19; it returns false without sending when no cached
	 * response exists, which makes connectCas fall back to reg1.
	 */
	private boolean sendQuickLogin(final int id) {

		final byte[] response = computeQuickResponse();
		if (ByteUtils.isNotEmpty(response)) {
			try {
				RequestPacket request = new RequestPacket((byte) 0);
				Attribute attr1 = new Attribute();
				Epid epid = new Epid(PrmEngine.getInstance().getKeyBytes());
				attr1.setAddressValue((byte) 3,
						new ResourceId(PrmEngine.getInstance().getAuthBytes(),
								epid));
				request.setAttribute(attr1);
				attr1 = new Attribute();
				attr1.setIntValue((byte) 4, id);
				request.setAttribute(attr1);
				attr1 = new Attribute();
				attr1.setBytesValue((byte) 18, response);
				request.setAttribute(attr1);
				attr1 = new Attribute();
				attr1.setBytesValue((byte) 19, clientPublic);
				request.setAttribute(attr1);

				sendRequest(request, 2);
				registering = true;

				Logger.logInfo("CoreLoginManager.SendQuickLogin() send.ok");
				return true;
			} catch (Exception e) {
				Logger.logInfo("CoreLoginManager.SendQuickLogin() error"
						+ e.getMessage());
			}
		}
		Logger.logInfo("CoreLoginManager.SendQuickLogin() false");
		return false;

	}

	// Re-encodes the bytes via hex, dropping a leading "00" sign byte
	public static byte[] toUnsignedBytes(byte[] bs) {

	    // BigInteger.toByteArray of 128 yields 00 80; the hex 0080 becomes 80 and the single byte
	    // 0x80 is returned, the unsigned form that is hashed and sent as clientPublic.
	    String hexString = ByteUtils.toHexString(bs);
	    hexString = hexString.startsWith("00") ? hexString.substring(2) : hexString;
	    int len = hexString.length()/2;
		byte[] rByte = new byte[len];
		char[] chars = hexString.toUpperCase().toCharArray();
		for (int i = 0; i < len; i++) {
			// Rebuilds each byte from two hex digits, high nibble first.
			byte t = (byte) ("0123456789ABCDEF".indexOf(chars[i * 2]) << 4);
			t |= (byte) "0123456789ABCDEF".indexOf(chars[i * 2 + 1]);
			rByte[i] = t;
		}

	    return rByte;
	}

	/**
	 * Starts a full registration: picks a 128-byte random exponent, raises 2 to it modulo the DH
	 * prime, and sends the result as clientPublic under tag 19 with task id 0, then returns the
	 * given id.
	 */
	private int sendReg1(final int id) throws IOException {
		Logger.logInfo("begin send reg1");
		RequestPacket packet = new RequestPacket((byte) 0);
		Attribute attr1 = new Attribute();
		Epid epid = new Epid(PrmEngine.getInstance().getKeyBytes());
		attr1.setAddressValue((byte) 3, new ResourceId(
				PrmEngine.getInstance().getAuthBytes(), epid));
		packet.setAttribute(attr1);
		attr1 = new Attribute();
		attr1.setIntValue((byte) 4, id);
		packet.setAttribute(attr1);
		attr1 = new Attribute();
		BigInteger a = new BigInteger("2");
		prime = DhParams.getDhPrime();
		while (true) {
			randomExponent = bytesToBigInteger(CoreUtil.randomBytes(128));
			a = a.modPow(randomExponent, prime);
			// Loops until the low 32 bits of the result, as given by intValue, are non-zero.
			if (a.intValue() != 0) {
				break;
			}
		}
		clientPublic = toUnsignedBytes(a.toByteArray());
		attr1.setBytesValue((byte) 19, clientPublic);
		packet.setAttribute(attr1);
		sendRequest(packet, 0);
		registering = true;
		return id;
	}

	/**
	 * Parses the bytes as an unsigned big-endian number via hex, so the result is never negative
	 * even when the first byte has its top bit set.
	 */
	private static BigInteger bytesToBigInteger(byte[] bytes) {
		String str = "0" + ByteUtils.toHexString(bytes);
		return new BigInteger(str, 16);
	}

	/**
	 * Requires a context, an available network and a network that is not WAP.
	 */
	public static boolean isNetworkAvailable() {
		Context applicationContext = PrmEngine.getInstance().getContext();
		return applicationContext != null
				&& NetworkStatus.isNetworkAvailable(applicationContext)
				&& !NetworkStatus.isWapNetwork(applicationContext);
	}

	/**
	 * When keepAliveActive is set, keepAliveSec grows by half the gap to minFailKeepAliveSec, or
	 * to maxKeepAliveSec if no failure is recorded: 400 with a max of 600 gives a gap of 200 and a
	 * new value of 500. Otherwise it shrinks by two thirds when no success is recorded, or by half
	 * of maxKeepAliveSec minus maxSuccKeepAliveSec (500 with 600 and 400 gives 400), falling back
	 * to maxSuccKeepAliveSec when that gap is small, and is then clamped to minKeepAliveSec.
	 */
	private void updateKeepAlive() {
		int sec = 0;
		if (this.keepAliveActive) {
			sec = (this.minFailKeepAliveSec == 0 ? this.maxKeepAliveSec
					: this.minFailKeepAliveSec) - this.keepAliveSec;
			if (sec > this.keepAliveThresholdSec) {
				this.keepAliveSec += sec >> 1;
			}
			Logger.logInfo("get next keepalive:" + this.keepAliveSec
					+ " maxKeepAliveSec:" + this.maxKeepAliveSec
					+ " minFailKeepAliveSec:" + this.minFailKeepAliveSec);
		} else {
			if (this.maxSuccKeepAliveSec == 0) {
				this.keepAliveSec = this.reduceKeepAlive(this.keepAliveSec);
			} else {
				sec = this.maxKeepAliveSec - this.maxSuccKeepAliveSec;
				if (sec > this.keepAliveThresholdSec) {
					this.keepAliveSec -= sec >> 1;
				} else {
					this.keepAliveSec = this.maxSuccKeepAliveSec;
				}
				if (this.keepAliveSec < this.minKeepAliveSec) {
					this.keepAliveSec = this.minKeepAliveSec;
				}
			}
			Logger.logInfo("get next keepalive:" + this.keepAliveSec
					+ " maxKeepAliveSec:" + this.maxKeepAliveSec
					+ " maxSuccKeepAliveSec:" + this.maxSuccKeepAliveSec);
		}
	}

	/**
	 * Returns true only when the network is up and the transport is already started. If the
	 * transport is stopped it calls connectCas, which sends its own login, and returns false so
	 * callers do not send again; with no network it stops the transport, clears registering and
	 * reschedules at once.
	 */
	private boolean connectIfReady() {
		boolean res = false;
		try {
			if (isNetworkAvailable()) {
				if (!this.transport.isStarted()) {
					connectCas();
				} else {
					res = true;
				}
			} else {
				if (this.transport != null) {
					Logger.logInfo("CoreLoginManager.Connect(): to Stop stackConnection");
					this.transport.stop();
					this.registering = false;
					KeepAliveService.rescheduleAfterDelay(0, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logException("CoreLoginManager Connect error");
		}
		return res;
	}

	/**
	 * Sends task 3 carrying only a fresh id; keepAliveActive stays cleared until the reply
	 * arrives, and lastKeepAlive restarts the interval at send time.
	 */
	private void sendKeepAlive() {
		this.keepAliveActive = false;
		this.lastKeepAlive = new Date();
		if (this.transport.isStarted()) {
			final int id = SequenceGenerator.next();
			try {

				RequestPacket request = new RequestPacket((byte) 0);
				Attribute attr = new Attribute();
				attr.setIntValue((byte) 4, id);
				request.setAttribute(attr);

				this.sendRequest(request, 3);
				Logger.logInfo("CoreLoginManager.sendKeepAlive.");

			} catch (Exception ex) {
				Logger.logErrorTagged(ex.toString(), "KeepAlive error " + id);
				this.keepAliveFailCount++;
				// reduceKeepAlive leaves values at or below the floor unchanged, so the failure
				// below runs only when the interval was already under minKeepAliveSec, such as 0
				// before any reg2.
				this.keepAliveSec = this.reduceKeepAlive(this.keepAliveSec);
				this.quickKeepAlive = false;
				if (this.keepAliveSec < this.minKeepAliveSec) {
					this.keepAliveFail(false, true);
				}
			}
		} else {
			// A transport that is not running counts as a keepalive failure, and the transport is
			// also stopped.
			this.keepAliveFail(true, true);
		}
	}

	/**
	 * Second step of registration, run from the reg1 reply: sends the session proof under tag 18
	 * with task id 1. If no proof can be computed, error -1 is posted under the new id; on an
	 * exception it also clears registering and reschedules immediately.
	 */
	private int sendReg2() {
		int id = SequenceGenerator.next();
		try {
			Logger.logInfo("begin send Reg2");
			RequestPacket kmppPacket = new RequestPacket((byte) 0);
			Attribute attr = new Attribute();
			attr.setIntValue((byte) 4, id);
			kmppPacket.setAttribute(attr);
			attr = new Attribute();
			byte[] proof = computeSessionProof();
			if (!ByteUtils.isNotEmpty(proof)) {
				sendResult(null, -1, null, id);
			} else {
				attr.setBytesValue((byte) 18, proof);
				kmppPacket.setAttribute(attr);
				this.sendRequest(kmppPacket, 1);

			}
		} catch (Exception ex) {
			Logger.logErrorTagged(ex.toString(), "send Reg2 error");

			sendResult(null, -1, null, id);

			registering = false;
			KeepAliveService.rescheduleAfter(0);
		}
		return id;
	}

	/**
	 * Dropping clientPublic and clientProof makes computeQuickResponse return null, so the next
	 * connect uses a full reg1.
	 */
	private void clearSessionState() {
		clientPublic=null;
		 salt = null;
         nonce = null;
         clientProof = null;
         serverQuickResponse = null;
         sessionKey = null;
         sharedHash = null;
         quickResponse = null;
	}

	/**
	 * Computes SHA-1 of clientPublic then clientProof only when nothing is cached and both exist;
	 * otherwise it returns the cached value, which is null if none was ever computed.
	 */
	private byte[] computeQuickResponse() {
		try {
			if (!ByteUtils.isNotEmpty(quickResponse)
					&& ByteUtils.isNotEmpty(clientPublic)
					&& ByteUtils.isNotEmpty(clientProof)) {
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				digest.update(clientPublic);
				digest.update(clientProof);
				quickResponse = digest.digest();
			}
		} catch (Exception e) {
			Logger.logExceptionTagged("CoreLoginManager.getQuickResponse",
					e.toString());
			return null;
		}

		return quickResponse;
	}

	/**
	 * sharedHash is SHA-1 of clientPublic and nonce; a nonce or serverSeed that is a multiple of
	 * the prime is rejected with null. The secret is (nonce minus 3 times 2^scramble mod p) raised
	 * to (randomExponent plus sharedHash times scramble) mod p. Clearing quickResponse makes the
	 * next quick login use the new proof.
	 */
	private byte[] computeSessionProof() {
		try {
			BigInteger bigTwo = new BigInteger(String.valueOf(2));
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(clientPublic);
			messageDigest.update(nonce);
			sharedHash = messageDigest.digest();
			quickResponse = null;

			scramble = bytesToBigInteger(serverSeed);
			peerValue = bytesToBigInteger(nonce);
			if (peerValue.mod(prime).signum() == 0
					|| scramble.mod(prime).signum() == 0) {
				Logger.logInfo("CoreLoginManager.computeSessionProof invalid server values");
				return null;
			}

			BigInteger clientStuff = bigTwo.modPow(scramble, prime);
			BigInteger bigThree = new BigInteger("3");
			clientStuff = bigThree.multiply(clientStuff);

			BigInteger base = peerValue.subtract(clientStuff);
			clientStuff = randomExponent.add(bytesToBigInteger(sharedHash)
					.multiply(scramble));
			clientStuff = base.modPow(clientStuff, prime);

			// Each digest() call resets the MessageDigest, so every chain starts fresh: sessionKey
			// hashes only the secret, and the proof is SHA-1 of SHA-1(auth bytes, key bytes),
			// clientPublic, nonce and sessionKey.
			messageDigest.update(toUnsignedBytes(clientStuff.toByteArray()));
			sessionKey = messageDigest.digest();

			messageDigest.update(PrmEngine.getInstance().getAuthBytes());
			messageDigest.update(PrmEngine.getInstance().getKeyBytes());

			messageDigest.update(messageDigest.digest());
			messageDigest.update(clientPublic);
			messageDigest.update(nonce);
			messageDigest.update(sessionKey);
			clientProof = messageDigest.digest();

			return clientProof;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only records the server address and marks the client logged in; the connection is made later
	 * by checkKeepAlive or quickLogin. It posts -3 for an empty or unusable address, -4 when there
	 * is no usable network (the client still counts as logged in), and -1 on an exception such as
	 * a non-numeric port. The returned id is not attached to these results.
	 */
	public final int login(String casUrl) {
		pendingData = null;
		int id;
		lastKeepAlive = new Date();
		id = SequenceGenerator.next();
		try {
			if (StringUtils.isEmpty(casUrl)) {

				sendResult(null, -3, casUrl, 0);

			} else {
				String[] ips = casUrl.split(":");
				// Without a colon the previous casHost and casPort are kept, so a bare host only
				// passes the check below if an earlier call set both.
				if (ips.length > 1) {
					casHost = ips[0];
					casPort = Integer.valueOf(ips[1]);
				}
				if (casPort > 0 && !StringUtils.isEmpty(casHost)) {

					KmppConnection.getInstance();

					clientLoggedIn = true;
					retryDelaySec = 0;
					if (!isNetworkAvailable()) {

						sendResult(null, -4, casUrl, 0);
					}
				} else {
					sendResult(null, -3, casUrl, 0);
				}
			}

		} catch (Exception ex) {

			Logger.logExceptionTagged("CoreLoginManager.Login", ex
					.getStackTrace().toString());
			sendResult(null, -1, casUrl, 0);
		}
		return id;
	}

	/**
	 * Clears interval tuning and the backoff only; login flags and cached session values are left
	 * as they are.
	 */
	public final void reset() {

		this.maxSuccKeepAliveSec = 0;
		this.minFailKeepAliveSec = 0;
		this.keepAliveSec = 0;
		this.retryDelaySec = 0;
		this.reconnectIndex = 0;

	}

	/**
	 * Called back with the SendTask from sendRequest. A negative state means the request failed:
	 * keepalive failures go to keepAliveFail, and any other failure is posted with that state as
	 * the error code.
	 */
	@Override
	public final void handle(final Object args) {

		SendTask sendTask = (SendTask) args;
		if (sendTask.getState() < 0) {
			if (sendTask.getId() == 3) {
				keepAliveFail(false, true);
			} else {
				sendResult(null, sendTask.getState(), sendTask.getPayload(),
						sendTask.getContent().getTid());
			}
		} else {
			final ResponsePacket responsePacket = sendTask.getContent()
					.getResponse();
			switch (sendTask.getId()) {
			case 0: {
				// Any status type other than 2 counts as a failed reg1.
				if (responsePacket.getStatus().getType() != 2) {
					Logger.logInfo("CoreLoginManager.ProcessReg1 login false");
					loginFailCount++;
					if (loginFailCount > maxLoginFail) {

						sendResult(responsePacket, 3, null, 0);
					}
					registering = false;
					KeepAliveService.rescheduleAfterDelay(0, false);
				} else {
					// Both tag 19 and tag 20 must be present for reg2 to proceed.
					nonce = responsePacket.getBytesAttribute((byte) 19);
					salt = responsePacket.getBytesAttribute((byte) 20);
					if (ByteUtils.isNotEmpty(nonce) && ByteUtils.isNotEmpty(salt)) {
						sendReg2();
					} else {
						Logger.logInfo("CoreLoginManager.ProcessReg1 login false _nonce:"
								+ ByteUtils.isNotEmpty(nonce)
								+ " _salt:" + ByteUtils.isNotEmpty(salt));
						loginFailCount++;
						if (loginFailCount > maxLoginFail) {

							sendResult(responsePacket, 3, null, 0);
						}
						registering = false;
						KeepAliveService.rescheduleAfterDelay(0, false);
					}

				}
				break;
			}
			case 1: {

				final ErrorCondition status = responsePacket.getStatus();
				// Condition 12 is treated as a rejection here, while in the quick login branch it
				// lets verification go ahead.
				if (status == null || status.getCondition() != 12) {
					this.maxKeepAliveSec = responsePacket
							.getIntAttribute(this.versionTag);
					// When PrmEngine reports no network, the server value is replaced by 500
					// seconds.
					if (!PrmEngine.getInstance().isNetworkAvailable()) {
						this.maxKeepAliveSec = 500;
					}
					// On a first login the interval comes from the server maximum (600 gives 400);
					// a recorded successful interval then takes precedence.
					if (this.keepAliveSec == 0) {
						this.keepAliveSec = this
								.reduceKeepAlive(this.maxKeepAliveSec);
					}
					if (this.maxSuccKeepAliveSec > 0) {
						this.keepAliveSec = this.maxSuccKeepAliveSec;
					}
					byte[] serverFinalResponse = responsePacket
							.getBytesAttribute((byte) 18);
					serverQuickResponse = serverFinalResponse;
					boolean isCheck = false;
					// The reply's tag 18 must equal SHA-1 of clientPublic, clientProof and
					// sessionKey; a mismatch or an exception fails the login.
					if (ByteUtils.isNotEmpty(serverFinalResponse)) {
						try {

							MessageDigest messageDigest = MessageDigest
									.getInstance("SHA-1");
							messageDigest.update(clientPublic);

							messageDigest.update(clientProof);

							messageDigest.update(sessionKey);

							byte digest[] = messageDigest.digest();

							isCheck = ByteUtils.equalBytes(
									serverFinalResponse, digest);

						} catch (Exception e) {
							isCheck = false;
							Logger.logExceptionTagged("ProcessReg2",
									e.toString());

						}
					}
					checkStatus = responsePacket.getIntAttribute((byte) 17);
					if (this.keepAliveSec <= 0 || !isCheck) {
						Logger.logInfo("CoreLoginManager.ProcessReg2 check false _expire:"
								+ this.keepAliveSec
								+ " isCheck:"
								+ isCheck);
						this.loginFailCount++;
						if (this.loginFailCount > this.maxLoginFail) {

							sendResult(responsePacket, 3, null, 0);
						}
					} else {
						// Code 1 reports success; clearing reconnectIndex and retryDelaySec
						// restarts the backoff for the next disconnection.
						sendResult(responsePacket, 1, null, 0);
						this.lastKeepAlive = new Date();
						this.quickLoggedIn = true;
						this.keepAliveActive = true;
						this.reconnectIndex = 0;
						this.retryDelaySec = 0;
						this.dispatcher.release();
					}
				} else {
					Logger.logInfo("CoreLoginManager.ProcessReg2 check false");
					sendResult(responsePacket, 3, null, 0);
				}
				this.registering = false;
				// A live session resets the failure count and schedules the next check in 10
				// seconds; otherwise the next check is rescheduled immediately.
				int wakeSec = 0;
				if (this.quickLoggedIn) {
					this.loginFailCount = 0;
					wakeSec = 10;
				}
				KeepAliveService.rescheduleAfter(wakeSec);
				break;
			}
			case 2: {
				final ErrorCondition status = responsePacket.getStatus();
				byte[] serverFinalResponse = responsePacket
						.getBytesAttribute((byte) 18);
				byte[] clientFinalResponse = responsePacket
						.getBytesAttribute((byte) 19);
				int taskId = responsePacket.getIntAttribute((byte) 16);
				// A non-null status with a condition other than 12 fails the quick login;
				// otherwise tags 18 and 19 must both be present and tag 18 must equal SHA-1(tag
				// 19, serverQuickResponse).
				if (status != null && status.getCondition() != 12) {
					this.quickLoggedIn = false;
				} else if (ByteUtils.isNotEmpty(serverFinalResponse)
						&& ByteUtils.isNotEmpty(clientFinalResponse)) {
					try {

						MessageDigest messageDigest = MessageDigest
								.getInstance("SHA-1");

						messageDigest.update(clientFinalResponse);

						messageDigest.update(serverQuickResponse);

						byte digest[] = messageDigest.digest();

						this.quickLoggedIn = ByteUtils.equalBytes(
								serverFinalResponse, digest);

						Logger.logInfo("quick login check " + this.quickLoggedIn);

					} catch (Exception e) {
						this.quickLoggedIn = false;

					}
				} else if (taskId > 0) {
					reconnectIndex = 0;
					retryDelaySec = 0;
				}
				Logger.logInfo("quick login is " + this.quickLoggedIn);
				this.registering = false;

				if (this.quickLoggedIn) {
					QuickRegRequest quickReq = new QuickRegRequest(
							responsePacket);
					Message msg = new Message();
					msg.what = 3;
					msg.obj = quickReq;
					handler.sendMessage(msg);
					this.dispatcher.release();
					KeepAliveService.rescheduleAfter(10);
				} else {
					// A failed quick login drops the cached values and falls back to a full
					// registration on the open transport.
					clearSessionState();
					tryQuickRegister(false);
				}
				break;
			}
			case 3: {
				// A zero value means the client was kicked: the session ends, and the next retry
				// in checkKeepAlive waits 60 seconds.
				if (responsePacket.getIntAttribute(this.versionTag) == 0) {
					this.quickLoggedIn = false;
					final KickOffNotify kickOff = new KickOffNotify(
							responsePacket);
					kickOff.resetHeartbeatInterval();
					kickOff.resetTimeout();
					Message msg = new Message();
					msg.what = 3;
					msg.obj = kickOff;
					this.handler.sendMessage(msg);
					this.kicked = true;
					Logger.logInfo("processKeepAlive received kick");
				} else {
					this.keepAliveActive = true;
					// A normal keepalive records the current interval as known good and grows it;
					// a quick keepalive leaves the tuning alone.
					if (!this.quickKeepAlive) {
						this.maxSuccKeepAliveSec = this.keepAliveSec;
						this.updateKeepAlive();
					}
				}
				KeepAliveService.rescheduleAfter(this.keepAliveActive ? 10 : 0);
				this.quickKeepAlive = false;
				this.keepAliveFailCount = 0;
				break;
			}
			case 4: {

				// A logout reply reports code 4, ends the whole session and stops the transport.
				sendResult(responsePacket, 4, null, 0);
				this.clearLoginState();
				this.onLogout(true);
				KeepAliveService.rescheduleAfterDelay(0, false);
				if (this.transport != null) {
					this.transport.stop();
				}
				break;
			}
			}
		}
	}

	/**
	 * Ends the authenticated session; with all it also marks the client logged out and drops
	 * cached values, so checkKeepAlive stops reconnecting and quickLogin posts ReConnected
	 * instead.
	 */
	public final void onLogout(boolean all) {
		if (all) {
			clientLoggedIn = false;
			clearSessionState();
		}
		this.loginFailCount = 0;
		this.registering = false;
		this.quickLoggedIn = false;
		this.quickKeepAlive = false;
		this.keepAliveActive = false;

	}

	/**
	 * Ends the session after a failed keepalive and notifies the dispatcher; newThread stops the
	 * transport. With reSchedule the failing interval becomes minFailKeepAliveSec, and because
	 * sendKeepAlive cleared keepAliveActive, updateKeepAlive then shrinks the interval.
	 */
	public final void keepAliveFail(boolean newThread, boolean reSchedule) {
		Logger.logInfo("CoreLoginManager.keepAliveFail.");
		if (newThread) {
			Logger.logInfo("CoreLoginManager.keepAliveFail() to Stop stackConnection");
			this.transport.stop();
		}
		this.quickLoggedIn = false;
		this.registering = false;
		this.quickKeepAlive = false;
		this.lastKeepAlive = new Date();
		dispatcher.sendDisconnected();
		if (reSchedule) {
			this.minFailKeepAliveSec = this.keepAliveSec;
			this.updateKeepAlive();
		}
		KeepAliveService.rescheduleAfter(0);
	}

	public final void setServerSeed(final byte[] data) {
		this.serverSeed = data;
	}

	/**
	 * Uses keepAliveSec when in session and retryDelaySec otherwise: 400 seconds with 100 elapsed
	 * gives 300000. The result goes negative once overdue, and if the clock moved back the full
	 * interval is returned.
	 */
	public final long getKeepAliveRemainingMillis() {
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		Calendar last = Calendar.getInstance();
		last.setTime(this.lastKeepAlive);
		long elapsedMillis = now.getTimeInMillis() - last.getTimeInMillis();
		int time;
		if (this.quickLoggedIn) {
			time = this.keepAliveSec;
		} else {
			time = this.retryDelaySec;
		}
		if (elapsedMillis > 0) {
			return time * 1000 - elapsedMillis;
		}

		return time * 1000;
	}

	/**
	 * Returns 1 when nothing is started: a registration is pending, a session exists, or the
	 * client is logged out, the last case also posting a what=5 ReConnected message. Otherwise it
	 * returns a new id and tries a quick login on a running transport; if that started no request,
	 * tryQuickRegister(true) restarts the transport.
	 */
	public final int quickLogin() {
		int result = 1;

		if (clientLoggedIn) {

			if (this.registering) {
				Logger.logInfo("CoreLoginManager.QuickLogin() all ready send register");
			} else if (this.quickLoggedIn) {
				Logger.logInfo("CoreLoginManager.QuickLogin() all ready login");
			} else {
				Logger.logInfo("CoreLoginManager begin quick login");
				result = SequenceGenerator.next();
				if (connectIfReady()) {
					sendQuickLogin(result);
				}
				if (!this.registering) {
					tryQuickRegister(true);
				}
			}
		} else {
			Logger.logInfo("CoreLoginManager client not login");
			Message msg = new Message();
			msg.what = 5;
			msg.obj = new BaseMessage(null, Command.ReConnected);
			handler.sendMessage(msg);
		}

		return result;

	}

	/**
	 * Runs only when no registration is pending. It starts the transport, then sends a quick login
	 * if cached values allow it or reg1 otherwise, both with the same id. registering is set first
	 * so other paths back off, and it is cleared with an immediate reschedule when the transport
	 * was already running or the start failed.
	 */
	public final boolean connectCas() {

		Logger.logInfo("CoreLoginManager.ConnectCas() begin contact cas:"
				+ this.casHost + ":" + this.casPort + " _isRegister:"
				+ this.registering);

		if (!this.registering) {
			this.registering = true;
			try {
				if (!this.transport.isStarted()) {
					this.transport.start(
							this.casHost,
							this.casPort, this.connectHandler);
					Logger.logInfo("CoreLoginManager.ConnectCas() connect cas is ok");
					// 这里需要判断是否本地有 _clientPublic,clientProof,serverQuickResponse;
					final int seqId = SequenceGenerator.next();
					if (!sendQuickLogin(seqId)) {
						sendReg1(seqId);
					}

					Logger.logInfo("CoreLoginManager.ConnectCas. _kmppStack.start(), tid="
							+ seqId);

				} else {
					this.registering = false;
					KeepAliveService.rescheduleAfter(0);
				}
				return true;
			} catch (Exception ex) {

				Logger.logExceptionTagged("contact cas error", ex.getLocalizedMessage());
				try {
					this.transport.stop();
				} catch (Exception ex1) {
					Logger.logException("ConnectCas _kmppStack.stop() error");
				}
				this.registering = false;
				KeepAliveService.rescheduleAfter(0);

			}
		}
		return false;
	}

	public final boolean isClientLogin() {
		return this.clientLoggedIn;
	}

	/**
	 * Makes the next reconnect in checkKeepAlive wait 60 seconds.
	 */
	public final void markKicked() {
		this.kicked = true;
	}

	/**
	 * Returns 0 when the client is logged out and -1 otherwise. A lastKeepAlive in the future,
	 * left by the clock moving back, is reset to now so the timers below cannot stall.
	 */
	public final int checkKeepAlive() {
		int result;
		if (!clientLoggedIn) {
			result = 0;
		} else {

			Date now = new Date();
			if (lastKeepAlive.after(now)) {
				lastKeepAlive = new Date();
				Logger.logInfo("update lastKeepAlive is now");
			}

			if (this.quickLoggedIn) {
				if (DateUtil.addSeconds(
						this.lastKeepAlive, this.keepAliveSec).before(now)) {
					Logger.logInfo("KeepAlive expire :" + this.keepAliveSec);
					sendKeepAlive();
				}
			} else {
				int recs;
				if (this.kicked) {
					retryDelaySec = 60;
				}
				// From reconnectIndex 0 the index becomes 1 and recs is 30; the jittered delay is
				// nextInt(6) plus 24, so 24 to 29 seconds, and at 3600 it is 2880 to 3599. A zero
				// delay skips the jitter, since nextInt(0) throws.
				if (DateUtil.addSeconds(
						this.lastKeepAlive, this.retryDelaySec).before(now)
						&& !this.registering) {
					this.kicked = false;
					this.reconnectIndex++;
					if (this.reconnectDelays.length > this.reconnectIndex) {
						recs = this.reconnectDelays[this.reconnectIndex];
					} else {
						recs = this.reconnectDelays[this.reconnectDelays.length - 1];
					}
					if (recs > 0) {
						Random rand = new Random();
						int min = (int) (recs * 0.8);
						int max = recs;
						recs = rand.nextInt(max - min) + min;
					}
					this.retryDelaySec = recs;
					Logger.logInfo("CoreLoginManager Disconnection reconnection delayed:"
							+ this.retryDelaySec);
					// After this stop, connectIfReady restarts through connectCas and returns
					// false; reg1 is sent here only if it finds the transport still running, after
					// clearing session flags but keeping the client logged in.
					this.transport.stop();
					this.lastKeepAlive = now;
					if (connectIfReady()) {
						try {
							onLogout(false);
							sendReg1(SequenceGenerator.next());
						} catch (Exception ex) {
							Logger.logExceptionTagged(
									"CoreLoginManager Process Reg1 error",
									ex.getLocalizedMessage());
						}
					}
				}

			}
			result = -1;
		}
		return result;
	}

	/**
	 * Sends an immediate keepalive for a live session unless a quick one is already pending; for a
	 * logged-in client with no session it zeroes retryDelaySec so the next checkKeepAlive retries
	 * right away.
	 */
	public final void quickKeepAlive() {
		boolean sockIsAvailable = isNetworkAvailable();
		Logger.logInfo("QuickKeepalive _isClientLogin:" + clientLoggedIn
				+ " sockIsAvailable:" + sockIsAvailable + " _isQuickAlive:"
				+ this.quickKeepAlive);
		if (clientLoggedIn && sockIsAvailable) {
			if (quickLoggedIn) {
				if (!this.quickKeepAlive) {
					this.quickKeepAlive = true;
					sendKeepAlive();
				}
			} else {
				this.retryDelaySec = 0;
			}
		}
	}

	/**
	 * Clears the session flags without touching interval tuning, cached values or clientLoggedIn.
	 */
	public final void clearLoginState() {
		this.quickLoggedIn = false;
		this.registering = false;

	}

	/**
	 * When there is no session, also zeroes retryDelaySec so the next reconnect check is due at
	 * once.
	 */
	public final boolean isQuickLoggedIn() {
		if (!this.quickLoggedIn) {
			this.retryDelaySec = 0;
		}
		return this.quickLoggedIn;
	}

	/**
	 * Unblocks connectCas and the other guarded paths, and lets the next keepalive reply tune the
	 * interval again.
	 */
	public final void clearRegistering() {
		this.registering = false;
		this.quickKeepAlive = false;
	}
}
