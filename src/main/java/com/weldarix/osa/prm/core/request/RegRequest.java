/*
 * Registration request built from a response packet; it exposes the error code taken from the
 * packet's status.
 */
package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;

/**
 * 註冊請求封裝.
 */
public final class RegRequest extends BaseRequest {

	/**
	 * 构造一个注册请求.
	 * 
	 * @param req 对应的响应报文.
	 */
	public RegRequest(ResponsePacket req) {
		super(req, Command.Reg);
	}

	/**
	 * 返回请求执行的结果代码.
	 * 
	 * @return 返回错误码.
	 */
	public final int getErrorCode() {
		return errorCode;
	}
}
