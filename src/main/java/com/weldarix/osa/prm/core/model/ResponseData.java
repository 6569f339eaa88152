package com.weldarix.osa.prm.core.model;

/**
 * Represents packet data.
 */
public final class ResponseData {
	/**
	 * Length of the packet's data
	 */
	public int		length;

	/**
	 * Raw bytes of the packet data
	 */
	public byte[]	data	= null;

	/**
	 * Extra data object
	 */
	public Object	extra	= null;

	/**
	 * Flags
	 */
	public int		flags	= 0x00;
}
