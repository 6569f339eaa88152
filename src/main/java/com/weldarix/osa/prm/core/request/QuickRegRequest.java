/*
 * Quick-registration request that adds nothing to BaseRequest except its command type.
 */
package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

/**
 * 註冊請求封裝.
 */
public final class QuickRegRequest extends BaseRequest {
	
	/**
	 * 构造一个快速注册请求.
	 * 
	 * @param req 对应的请求报文.
	 */
	public QuickRegRequest(TransactionPacket req) {
		super(req, Command.QuickReg);
	}
}
