package com.weldarix.osa.prm.kmpp.transaction;

/**
 * Direction of KMPP request.
 */
public enum Direction {
	/** Outgoing request. */
	Outgoing,
	/** Incoming request. */
	Incoming
}
