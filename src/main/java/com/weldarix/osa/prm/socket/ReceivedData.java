/*
 * Carries a received byte array and how many of its leading bytes are valid, from the receive
 * thread to the handler.
 */
package com.weldarix.osa.prm.socket;

public final class ReceivedData {
	private byte[] data;
	private int length;
	public ReceivedData(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	
	public int getLength() {
		return this.length;
	}
	
}
