package com.weldarix.osa.prm.kmpp.parse;

import com.weldarix.osa.prm.stack.listener.ErrorListener;
import com.weldarix.osa.prm.stack.listener.MessageListener;
import com.weldarix.osa.prm.kmpp.model.ByteUtils;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;
import com.weldarix.osa.prm.core.log.Logger;

import java.io.ByteArrayOutputStream;

/** Parser for KMPP data. **/
//开始解析接收到来的二进制数据
public final class KmppParser {

	/**
	 * Parses incoming KMPP data. Incomplete trailing data is kept and
	 * prepended to the next call.
	 * 
	 * @param data
	 *            KMPP data buffer.
	 * @param length
	 *            Number of valid bytes in the buffer.
	 */
	public final void parse(byte[] data, int length) {
		int count = length;
		byte[] buff = data;

		// Leftover bytes from the last call go in front of the new data, so one frame split across
		// reads is put back together.
		if (pending != null) {
			pending.write(buff, 0, length);
			buff = pending.toByteArray();
			count = pending.size();
			pending = null;
		}

		int pos = 0;
		while (pos < count) {
			int[] cursor = { pos };
			byte tag = buff[cursor[0]++];
			int bodyLength = ByteUtils.readVarInt(buff, cursor);
			// A negative size means the length varint is not complete yet; in that case, as with a
			// short body, the rest is kept for the next call.
			if (bodyLength < 0 || cursor[0] + bodyLength > count) {
				pending = new ByteArrayOutputStream();
				pending.write(buff, pos, count - pos);
				break;
			} else {
				TransactionPacket packet = createMessage(tag, bodyLength, buff, cursor[0]);

				if (packet != null) {
					if (handler != null) {
						handler.onMessage(packet);
					} else {
						Logger.logInfo("parse handler is null");
					}
				} else {
					// This rebuilds the frame length (tag, varint, body) only to log the raw bytes
					// of a frame that could not be parsed.
					int messageLength = (1 + ByteUtils.varIntLength(bodyLength) + bodyLength);

					byte[] debug = new byte[messageLength];
					System.arraycopy(buff, pos, debug, 0, messageLength);

					Logger.logException("KmppParse.parse(), buff is:" + com.weldarix.osa.prm.utils.ByteUtils.toHexString(debug));
				}

				// The parser always steps past the frame, even when it fails to parse, so one bad
				// frame does not stall the stream.
				pos = cursor[0] + bodyLength;
			}
		}
	}

	/**
	 * Factory method for KMPP messages.
	 * 
	 * @param tag
	 *            TLV tag.
	 * @param length
	 *            Remaining message length.
	 * @param buff
	 *            Data buffer.
	 * @param pos
	 *            Byte position.
	 * @return KMPP message.
	 */
	private TransactionPacket createMessage(byte tag, int length, byte[] buff, int pos) {
		TransactionPacket msg = null;
		try {
			// The top bit of the first body byte tells a request from a response.
			if ((buff[pos] & 0x80) == 0) {
				msg = new RequestPacket(tag, length, buff, pos);
			} else {
				msg = new ResponsePacket(tag, length, buff, pos);
			}
		} catch (Exception ex) {
			if (errorListener != null) {
				errorListener.onError(ex);
			}
		}
		return msg;
	}

	public MessageListener handler;
	public ErrorListener errorListener;
	private ByteArrayOutputStream pending;
}
