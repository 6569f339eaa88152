package com.weldarix.osa.prm.kmpp.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Helper class representing 16-byte Tguid. **/
public final class Guid16 {

	/**
	 * Constructor.
	 * 
	 * @param tGuid
	 *            Tguid content.
	 */
	public Guid16(byte[] tGuid) {
		// The dummy byte gives the private constructor a different signature from the public one.
		this(tGuid, (byte) 0);
	}

	/**
	 * Constructor (private).
	 * 
	 * @param tGuid
	 *            Tguid content.
	 * @param dummy
	 *            Unused, to break the signature equality with public
	 *            constructor.
	 */
	private Guid16(byte[] tGuid, byte dummy) {
		// Only the first 16 bytes are kept; any longer input is cut short silently.
		if (tGuid.length < 16) {
			throw new IllegalArgumentException("Buffer insufficient: TGuid.");
		}

		buff = new byte[16];
		System.arraycopy(tGuid, 0, buff, 0, 16);
	}

	/**
	 * Writes data to output stream.
	 * 
	 * @param os
	 *            Data output stream.
	 */
	public final void write(ByteArrayOutputStream os) throws IOException {
		os.write(buff);
	}

	private byte[] buff;
}
