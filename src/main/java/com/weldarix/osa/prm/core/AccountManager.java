/*
 * Starts device enrollment and configuration requests and hands them to HttpManager, which reports
 * results asynchronously through the handler. One DeviceArgs session is created per manager and is
 * changed in place by enroll, login and update before each request. The server URL is static and
 * shared: setServerUrl or requestConfig must set it before enroll, login or update, since
 * otherwise string concatenation yields a URL beginning with "null". Tokens and server seeds
 * received later are forwarded to the CoreDispatchManager.
 */
package com.weldarix.osa.prm.core;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.message.ClientVersionArgs;
import com.weldarix.osa.prm.core.message.DeviceArgs;
import com.weldarix.osa.prm.core.model.DhParams;
import com.weldarix.osa.prm.core.http.HttpManager;
import com.weldarix.osa.prm.core.request.BaseRequest;
import com.weldarix.osa.prm.core.request.ConfigRequest;
import com.weldarix.osa.prm.core.request.EnrollRequest;
import com.weldarix.osa.prm.stack.KmppStack;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.StringUtils;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class AccountManager extends BaseTaskHandler {
	
	/**
	 * Static, so every AccountManager instance posts to the last URL set by setServerUrl or
	 * requestConfig.
	 */
	private static String serverUrl = null;
	private DeviceArgs session = null;
	private HttpManager httpManager = null;
	private String enrollPath = "enroll.do";
	private String configPath = "config.do";
	private String updatePath = "update.do";
	private CoreDispatchManager dispatcher;

	public AccountManager(Handler handler, KmppStack transport,
			HttpManager httpManager, CoreDispatchManager dispatcher) {
		super(handler, transport);
		this.session = new DeviceArgs();
		this.httpManager = httpManager;
		this.dispatcher = dispatcher;
	}
	
	public static void setServerUrl(String serverUrl) {
		if(StringUtils.isNotEmpty(serverUrl)){
			String prefix = "http://";
			if(serverUrl.indexOf("443") >= 0){
				prefix = "https://";
			}
			if(serverUrl.indexOf("://") < 0) {
				serverUrl = prefix + serverUrl;
			}
			
			if(!serverUrl.endsWith("/")) {
				serverUrl = serverUrl + "/";
			}
			AccountManager.serverUrl = serverUrl;
		}
	}
	
	/**
	 * Applies the same normalization as setServerUrl, stores it, and queues a config request; the
	 * request id is returned in every case so the caller can match the reply.
	 */
	public final int requestConfig(ClientVersionArgs version,String serverUrl){
		int reqId = SequenceGenerator.next();
		if(StringUtils.isNotEmpty(serverUrl)){
			String prefix = "http://";
			if(serverUrl.indexOf("443") >= 0){
				prefix = "https://";
			}
			if(serverUrl.indexOf("://") < 0) {
				serverUrl = prefix + serverUrl;
			}
			if(!serverUrl.endsWith("/")) {
				serverUrl = serverUrl + "/";
			}
			AccountManager.serverUrl = serverUrl;
			httpManager.addConfigRequest(AccountManager.serverUrl + configPath, reqId, handler,
					version);
		}else{
			// Without a URL the failure comes back at once as message 3, carrying error -3 and the
			// version as extra.
			Message msg = new Message();
			msg.what = 3;
			BaseRequest req = new ConfigRequest(null);
			req.setErrorCode(-3);
			req.setExtra(version);
			msg.obj = req;
			handler.sendMessage(msg);
		}
		return reqId;
	}

	public final int enroll(String smsCode) {
		int reqId = SequenceGenerator.next();
		try {
			// Precondition: the session key must exist and its first byte must be 2; otherwise the
			// id is returned and no request or message is produced.
			if ((session == null) 
					|| !ByteUtils.isNotEmpty(session.getKey()) 
					|| (session.getKey()[0] != 2)) {
				return reqId;
			}
			session.setUid(smsCode);
			// The first enroll seeds the cert with 128 random bytes; later calls chain from the
			// hash stored below.
			if(!ByteUtils.isNotEmpty(session.getCert())){
				byte[] cert = CoreUtil.randomBytes(128);
				session.setCert(cert);
			}
			// Each pass hashes a fresh 128-byte iv with the current cert; the "0" prefix keeps the
			// hex parse non-negative. intValue keeps only the low 32 bits, so the loop repeats
			// only when those bits of the digest are all zero.
			while(true){
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				//得到最新随机会话密钥
				byte[] iv = CoreUtil.randomBytes(128);
				md.update(iv);
				md.update(session.getCert());
				byte[] hash = md.digest();
				BigInteger hashNum = new BigInteger("0"+ByteUtils.toHexString(hash),16);
				if(hashNum.intValue() != 0){
					// The digest becomes the new cert, and the salt is 2 raised to the digest
					// modulo the DH prime, converted to unsigned bytes.
					session.setCert(hash);
					BigInteger gxmodp = new BigInteger(String.valueOf(2)).modPow(hashNum,DhParams.getDhPrime());
					session.setIv(iv);
					session.setSalt(CoreLoginManager.toUnsignedBytes(gxmodp.toByteArray()));
					break;
				}
			}
			httpManager.addEnrollRequest(this, this.serverUrl + enrollPath, reqId, handler, session);
		} catch (Exception e) {
			Logger.logExceptionTagged("CoreUserAccountManager.Enroll",
					e.getStackTrace().toString());
			final EnrollRequest request = new EnrollRequest(null);
			request.setExtra(session);
			request.setErrorCode(-1);
			Message msg = new Message();
			msg.what = 5;
			msg.obj = request;
			handler.sendMessage(msg);
		}
		return reqId;
	}


	/**
	 * Reuses the enroll endpoint with the given app id and uid after clearing the session's
	 * secrets and tag.
	 */
	public final int login(String aid, String uid) {
		session.setAppId(aid);
		session.setUid(uid);
		session.clearSecrets();
		session.setTag(null);
		int reqId = SequenceGenerator.next();
		httpManager.addEnrollRequest(this, this.serverUrl + enrollPath, reqId, handler, session);
		return reqId;
	}

	public final DeviceArgs getSession() {
		return session;
	}

	@Override
	public final void handle(Object content) {

	}

	public final void onTokenReceived(byte[] token) {
		dispatcher.setToken(token);
	}

	/**
	 * Clears tag, secrets, key and cert, sets the app id, then sends an enroll request on the same
	 * session.
	 */
	public final int update(String aid) {
		session.setTag(null);
		session.clearSecrets();
		session.clearKey();
		session.setAppId(aid);
		session.setCert(null);
		int reqId = SequenceGenerator.next();
		httpManager.addEnrollRequest(this, this.serverUrl+enrollPath, reqId, handler, session);
		return reqId;
	}
	
	public final void setServerSeed(byte[] seed){		
		dispatcher.setServerSeed(seed);
	}
}
