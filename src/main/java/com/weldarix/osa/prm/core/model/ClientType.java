package com.weldarix.osa.prm.core.model;

/**
 * 客户端平台类型
 */
public enum ClientType { 
	/**
	 * Android platform
	 */
	KAndroid,
	/**
	 * Android platform
	 */
	OAndroid 
}
