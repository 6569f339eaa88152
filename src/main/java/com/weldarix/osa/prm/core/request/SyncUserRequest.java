package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

/**
 * 同步用户信息请求封装.
 */
public final class SyncUserRequest extends BaseRequest {
	private int userVersion;
	
	/**
	 * 构建SyncUser请求.
	 * 
	 * @param req 同步响应封装.
	 */
	public SyncUserRequest(TransactionPacket req) {
		// A failed response may lack attribute 16. getIntAttribute then decides the value, and a
		// null packet leaves the version at zero.
		super(req, Command.SyncUser);
        // userVersion 只放在 Response 中返回
        //Response 失败时可以没有 userVersion
        if (req != null)
        	userVersion = req.getIntAttribute((byte) 16);
    }

	/**
	 * 返回请求执行的错误码.
	 * 
	 * @return 返回错误码.
	 */
	public final int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * @return the user version
	 */
	public final int getUserVersion() {
		return userVersion;
	}
}
