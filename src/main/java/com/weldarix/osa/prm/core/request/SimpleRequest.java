/*
 * Concrete BaseRequest that exposes the error code through an overridable getErrorCode, which
 * subclasses such as MessageStatusRequest override.
 */
package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

/**
 * 带错误码的通用请求.
 */
public class SimpleRequest extends BaseRequest {

	
	/**
	 * @param req
	 * @param type
	 */
	public SimpleRequest(TransactionPacket req, Command type) {
		super(req, type);
	}
	
	/**
	 * 返回请求返回的错误信息.
	 * 
	 * @return 返回错误信息.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
