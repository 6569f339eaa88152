/*
 * Holds the text of a socket error posted to the handler as a message object.
 */
package com.weldarix.osa.prm.socket;

public final class SocketError {
	private String message;
	public SocketError(String message) {
		this.message=message;
	}
	public String getMessage() {
		return this.message;
	}
}
