package com.weldarix.osa.prm.core.model;

/**
 * Represents a connection packet.
 */
public final class RawPacket {
	/**
	 * Operation Code
	 */
	public int		code;

	/**
	 * Packet body
	 */
	public byte[]	body;
}
