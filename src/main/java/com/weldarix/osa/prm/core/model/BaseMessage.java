/*
 * Base for message models. It stores the Command kind and, when a packet is given, the version
 * read from the packet's integer attribute 4.
 */
package com.weldarix.osa.prm.core.model;

import com.weldarix.osa.prm.kmpp.model.TransactionPacket;
import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.ToStringStyle;

/**
 * 消息基类
 */
public class BaseMessage {

	protected boolean active;
	private Command kind = Command.Null;
	protected int version;

	/**
	 * 构造函数
	 */
	public BaseMessage(TransactionPacket packet, Command kind) {
		this.kind = kind;
		// With a null packet, version stays 0.
		if (packet != null) {
			version = packet.getIntAttribute((byte) 4);
		}
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * @return the kind
	 */
	public final Command getKind() {
		return this.kind;
	}

	@Override
	public String toString() {
		return ExceptionUtils.reflectionToString(this, ToStringStyle.SHORT_CLASS_STYLE);
	}

}
