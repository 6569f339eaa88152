package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.model.ConnectParams;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

/**
 * 配置请求封装.
 */
public final class ConfigRequest extends BaseRequest {
	/**
	 * 构造一个配置请求.
	 * 
	 * @param req 对应的配置请求.
	 */
	public ConfigRequest(TransactionPacket req) {
		// The error code comes from the packet status; the config is set separately through
		// setConfig.
		super(req, Command.Config);
	}

	/**
	 * @param cfg the cfg to set
	 */
	public final void setConfig(ConnectParams cfg) {
		// The config is never filled by the constructor, so it stays null until this is called.
		config = cfg;
	}

	/**
	 * @return the config
	 */
	public final ConnectParams getConfig() {
		return config;
	}

	/**
	 * 返回请求执行的结果代码.
	 * 
	 * @return 返回错误码.
	 */
	public final int getErrorCode() {
		return errorCode;
	}

	private ConnectParams config;
}
