/*
 * Holds the client OS name and protocol version, both set once in the constructor and shown only
 * through the reflection-based toString.
 */
package com.weldarix.osa.prm.core.model;

import com.weldarix.osa.prm.utils.ExceptionUtils;

/**
 * 客户端信息
 */
public final class ClientInfo {


	public ClientInfo(String os, int protocolVersion) {
		this.os = os;
		this._version = protocolVersion;
	}

	/**
	 * 系统代码
	 */

	private String os;
	/**
	 * 协议版本
	 */
	private int _version;

	@Override
	public final String toString() {
		return ExceptionUtils.reflectionToString(this);
	}

}
