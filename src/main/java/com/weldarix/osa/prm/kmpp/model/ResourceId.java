package com.weldarix.osa.prm.kmpp.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Rid TLV element.
 **/

public final class ResourceId {

	/**
	 * Constructor - CID.
	 * @param value
	 *            CID value.
	 */

	public ResourceId(Integer value) {
		kind = AddressType.Cid;
		cid = value;
	}

	/**
	 * Constructor - CID, GUID or JID with EPID suffix.
	 * 
	 * @param buff
	 *            Data buffer.
	 * @param pos
	 *            Byte position.
	 */
	public ResourceId(byte[] buff, int pos) {
		// buff[0] is the attribute's tag byte, so the address starts at buff[1].
		if (pos <= 0 || buff.length < pos) {
			throw new IllegalArgumentException("buffer insufficient: Rid.");
		}

		// The two top bits of buff[1] select the form: 11 means CID, 10 means GUID, and anything
		// else is read as a JID.
		if ((buff[1] & 0xc0) == 0xc0) { // CID
			cid = ByteUtils.readPackedInt(buff, pos);
			kind = AddressType.Cid;
		} else if ((buff[1] & 0x80) == 0x80) { // GUID with EPID suffix
			if (buff.length < 17) {
				throw new IllegalArgumentException("Buffer insufficient: Rid GUID.");
			}
			guid = new byte[16];
			System.arraycopy(buff, 1, guid, 0, 16);
			if (buff.length > 17) {
				// Any bytes past the 16 GUID bytes are taken as the EPID suffix; exactly 16 bytes
				// leave suffix null.
				suffix = new Epid(buff, 17, buff.length - 17);
			}
			kind = AddressType.Guid;
		} else { // JID with EPID suffix
			try {
				jid = ByteUtils.readString(buff, pos);
			} catch (Exception exc) {
				throw new IllegalArgumentException("Buffer invalid: Rid Jid.");
			}

			int separator = jid.indexOf('/');
			// The first '/' splits the string into the JID and a hex EPID suffix; a '/' at index 0
			// is not treated as a separator.
			if (separator > 0) {
				String sufStr = jid.substring(separator + 1);
				suffix = new Epid(ByteUtils.fromHex(sufStr));
				jid = jid.substring(0, separator);
			}
			kind = AddressType.Jid;
		}
	}

	/**
	 * Constructor - TGUID with EPID suffix.
	 * 
	 * @param tGuid
	 *            Content.
	 * @param epid
	 *            EPID suffix.
	 */
	public ResourceId(byte[] tGuid, Epid epid) {
		kind = AddressType.Guid;
		guid = tGuid.clone();
		suffix = epid;
	}

	/**
	 * Returns the address type (kind of address Rid represents).
	 * 
	 * @return Address kind.
	 */
	public final AddressType getKind() {
		return kind;
	}

	/**
	 * Writes data to output stream.
	 * 
	 * @param os
	 *            Data output stream.
	 */
	public final void write(ByteArrayOutputStream os) throws IOException {
		switch (kind) {

		case Jid: {
			byte[] buff = jid.getBytes("UTF-8");
			// The top two bits of the first UTF-8 byte are overwritten with the JID marker, so the
			// first character's own high bits are lost.
			buff[0] &= 0x3f;
			buff[0] |= 0x40;
			os.write(buff);

			if (suffix != null) {
				os.write('/');
				os.write(suffix.toString().getBytes("UTF-8"));
			}
		}
			break;

		case Cid: {
			int val = cid;

			// The magnitude picks the width: 31 fits in 1 byte, 8191 in 2, 2097151 in
			// 3, and anything larger takes 4.
			int magnitude = val >= 0 ? val : ~val + 1;

			int byteCount;

			if (magnitude <= (1 << 5) - 1)

			{
				byteCount = 1;
			} else if (magnitude <= (1 << 13) - 1) {
				byteCount = 2;
			} else if (magnitude <= (1 << 21) - 1) {
				byteCount = 3;
			} else {
				byteCount = 4;
			}

			byte[] buff = new byte[byteCount];

			for (int i = 0; i < byteCount; i++) {
				// Big-endian: with byteCount = 2 and val = 300, the bytes are 0x01 and 0x2C.
				buff[i] = (byte) (val >> (byteCount - i - 1) * 8);
			}

			// This sets the two top bits (0xC0) of the first byte to mark a CID, overlapping any
			// value bits held there.
			buff[0] |= ~((1 << (8 - 2)) - 1);
			os.write(buff);

		}
			break;

		case Guid:
			// This changes the stored guid array in place, so getGuid() shows the marked first
			// byte after a write.
			guid[0] &= 0x3f;
			guid[0] |= 0x80;
			os.write(guid);

			if (suffix != null) {
				suffix.writeTo(os);
			}
			break;

		default:
			byte[] buff = ByteUtils.encodeSignedInt(cid);
			buff[0] &= 0x3f;
			buff[0] |= 0xc0;
			os.write(buff);

			break;

		}
	}

	/**
	 * Returns the JID value.
	 * 
	 * @return JID.
	 */
	public final String getJid() {
		return jid;
	}

	/**
	 * Returns the CID value.
	 * 
	 * @return CID.
	 */
	public final Integer getCid() {
		return cid;
	}

	/**
	 * Returns the GUID value.
	 * 
	 * @return GUID.
	 */
	public final byte[] getGuid() {
		return guid;
	}

	private Epid suffix;
	private AddressType kind;
	private byte[] guid;
	private String jid;
	private Integer cid;
}
