package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

/**
 * 註冊請求封裝.
 */
public final class EnrollRequest extends BaseRequest {
	
	/**
	 * 构造一个注册请求.
	 * 
	 * @param req 对应的请求报文.
	 */
	public EnrollRequest(TransactionPacket req) {
		// The signature and sequence start empty. They are never read from the packet here and
		// must be set by the caller.
		super(req, Command.Enroll);
		signature = null;
		sequence = 0;
	}
	
	/**
	 * @param fingerprint the fingerprint to set
	 */
	public final void setFingerprint(byte[] fingerprint) {
		this.fingerprint = fingerprint;
	}

	/**
	 * @param token the signature to set
	 */
	public final void setSignature(byte[] token) {
		this.signature = token;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public final void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return the fingerprint
	 */
	public final byte[] getFingerprint() {
		return fingerprint;
	}

	/**
	 * @return the signature
	 */
	public final byte[] getSignature() {
		return signature;
	}

	/**
	 * @return the sequence
	 */
	public final int getSequence() {
		return sequence;
	}

	/**
	 * 返回请求执行的结果代码.
	 * 
	 * @return 返回错误码.
	 */
	public final int getErrorCode() {
		return errorCode;
	}

	/**
	 * 指纹二进制数据.
	 */
	private byte[] fingerprint;
	
	/**
	 * <signature> 字段.
	 */
	private byte[] signature;
	
	/**
	 * <seq> 字段.
	 */
	private int sequence;
}
