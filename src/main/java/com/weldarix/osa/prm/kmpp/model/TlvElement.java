package com.weldarix.osa.prm.kmpp.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Base class for all TLV elements. **/

public class TlvElement {

	/**
	 * Constructor.
	 * 
	 * @param type
	 *            Element type.
	 */
	public TlvElement(byte type) {
		this.type = type;
		length = 0;
		value = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param type
	 *            Element type
	 * @param len
	 *            Element data length.
	 * @param buff
	 *            Data buffer.
	 * @param pos
	 *            Byte position.
	 */
	public TlvElement(byte type, int len, byte[] buff, int pos) {
		if (buff == null || pos < 0 || len < 0) {
			throw new IllegalArgumentException("Bad parameters.");
		}

		if (buff.length < pos + len) {
			throw new IllegalArgumentException("Buffer insufficient.");
		}

		this.type = type;
		length = len;
		value = new byte[length];
		System.arraycopy(buff, pos, value, 0, length);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param e
	 *            Element to copy.
	 */
	public TlvElement(TlvElement e) {
		type = e.type;
		setValue(e.value);
	}

	/**
	 * Reads the TLV element from buffer.
	 * 
	 * @param buff
	 *            Buffer.
	 * @param pos
	 *            Byte position.
	 */
	public TlvElement(byte[] buff, int pos) {
		if (buff == null || pos < 0) {
			throw new IllegalArgumentException("Invalid parameters.");
		}

		if (buff.length < pos + 1) {
			throw new IllegalArgumentException("Buffer insufficient.");
		}

		// tag
		int[] cursor = { pos };
		// cursor is a one-element array so that readVarInt can move the read position forward for
		// the caller.
		type = buff[cursor[0]++];

		length = ByteUtils.readVarInt(buff, cursor);
		if (length < 0) {
			throw new IllegalArgumentException("Buffer invalid.");
		} else if (length + cursor[0] > buff.length) {
			throw new IllegalArgumentException("Buffer insufficient.");
		}

		value = new byte[length];
		System.arraycopy(buff, cursor[0], value, 0, length);
	}

	/**
	 * Writes element as a string.
	 * 
	 * @param buff
	 *            The output string.
	 */
	public void appendTo(StringBuilder buff) {
		ByteUtils.appendHexByte(buff, type);
		buff.append(": ");
		ByteUtils.appendHexBytes(buff, value);
	}

	/**
	 * Sets the element data (copy of the whole buffer).
	 * 
	 * @param buff
	 *            Buffer.
	 */
	protected final void setValue(byte[] buff) {
		// buff.length is read before the null test, so a null buffer throws NullPointerException
		// here instead of IllegalArgumentException.
		int len = buff.length;

		if (buff == null || len < 0 || buff.length < len) {
			throw new IllegalArgumentException("Invalid parameters.");
		}

		value = new byte[len];
		System.arraycopy(buff, 0, value, 0, len);
		length = len;
	}

	/**
	 * Writes data to output stream.
	 * 
	 * @param os
	 *            Data output stream.
	 */
	public void write(ByteArrayOutputStream os) throws IOException {
		os.write(type);
		os.write(ByteUtils.encodeVarInt(length));
		// value is null after the type-only constructor, so writing such an element fails unless
		// setValue was called first.
		os.write(value);
	}

	/**
	 * Gets the inner data value.
	 * 
	 * @return Data value.
	 */
	public byte[] getValue() {
		return value;
	}

	/**
	 * Gets the element type.
	 * 
	 * @return Element type.
	 */
	public final byte getType() {
		return type;
	}

	/**
	 * Gets element data length.
	 * 
	 * @return Data length.
	 */
	public final int getLength() {
		return length;
	}

	/**
	 * Returns the element's size in bytes.
	 * 
	 * @return Size.
	 */
	public final int getSize() {
		// The size is one tag byte, plus the varint length field, plus the data; for example, 200
		// data bytes with a 2-byte varint give 203.
		return 1 + ByteUtils.varIntLength(length) + length;
	}

	/**
	 * Returns the element as a byte array.
	 * 
	 * @return Byte array.
	 * throws IOException
	 */
	public final byte[] toBytes() throws IOException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		write(os);

		return os.toByteArray();
	}

	/**
	 * Writes element as a string.
	 * 
	 * @return String.
	 */
	public String toString() {
		StringBuilder buff = new StringBuilder();
		appendTo(buff);
		return buff.toString();
	}

	private byte[] value; // buffer for TLV element data
	private byte type; // TLV element data type
	private int length; // length in bytes of TLV element data
}
