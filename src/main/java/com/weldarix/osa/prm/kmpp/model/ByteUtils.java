/*
 * Static helpers for the KMPP byte format: big-endian variable-length integers with seven data
 * bits per byte, minimal-width signed integers, UTF-8 strings, and hex text in both directions.
 * readString and readPackedInt start reading at index 1, which matches Attribute values whose
 * first byte holds the flags.
 */
package com.weldarix.osa.prm.kmpp.model;

import java.io.UnsupportedEncodingException;

public final class ByteUtils {
    /**
     * Counts seven-bit groups: 127 needs one byte, and 300 needs two because 300 >> 7 is 2 and 2
     * >> 7 is 0.
     */
    public static int varIntLength(int value) {
        int length = 1;
        while ((value >>= 7) > 0) {
            length++;
        }
        return length;
    }

    /**
     * inout[0] holds the start offset on entry and the offset past the last byte read on return; a
     * set high bit means another byte follows, so 0x82 0x2c reads as 2 * 128 + 44 = 300.
     */
    public static int readVarInt(byte[] buf, int[] inout) {
        int value = 0;
        int offset = inout[0];
        while (offset < buf.length) {
            value = value << 7 | (byte) (buf[offset] & 0x7f);
            if ((buf[offset++] & 0x80) == 0) {
                break;
            }
        }
        if (offset > buf.length) {
            value = -1;
        } else {
            inout[0] = offset;
        }

        return value;
    }

    public static String toUtf8String(byte[] buf) throws UnsupportedEncodingException {
        return new String(buf, "UTF-8");
    }

    public static String readString(byte[] buf, int length) throws UnsupportedEncodingException {
        // Index 0 is skipped, so length counts bytes starting at index 1.
        return (length == 0)? null : new String(buf, 1, length, "UTF-8");
    }

    public static void appendIndexed(byte i, String[] arr, StringBuilder buf) {
        // An index outside the array prints as two hex digits instead of a name.
        if (i < 0 || i >= arr.length) ByteUtils.appendHexByte(buf, i);
        else buf.append(arr[i]);
    }

    public static void appendHexByte(StringBuilder buf, byte b) {
        String hex = Integer.toHexString(b & 0xff);
        // Pads to two lower-case hex digits, so 0x0a prints as 0a.
        if (hex.length() < 2) buf.append(0);
        buf.append(hex);
    }

    public static void appendHexBytes(StringBuilder buffer, byte[] byteArray) {
        if (byteArray != null && byteArray.length > 0) {
            for (int i = 0; i < byteArray.length; i++) {
                String hex = Integer.toHexString(byteArray[i] & 0xff);
                if (hex.length() < 2) buffer.append(0);
                buffer.append(hex);
            }
        }
    }

    public static byte[] fromHex(String hex) {
        // Null and empty input give null; an odd trailing character is ignored, and "0aFF" gives
        // 0x0a, 0xff.
        if (hex == null || hex.equals("")) {
            return null;
        }
        hex = hex.toUpperCase();
        int len = hex.length() / 2;
        char[] hexChars = hex.toCharArray();
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            byte hi = (byte) "0123456789ABCDEF".indexOf(hexChars[pos]);
            byte lo = (byte) "0123456789ABCDEF".indexOf(hexChars[pos + 1]);
            buf[i] = (byte) ((hi << 4) | lo);
        }
        return buf;
    }

    public static int readPackedInt(byte[] value, int size) {
        int result = 0;
        // Returns 0 unless one of the top two bits of value[1] is set; those bits are then masked
        // off, so 0x41 0x02 with size 2 gives 1 * 256 + 2 = 258.
        boolean hasMarkerBits = (value[1] & 0xc0) != 0;
        if (!hasMarkerBits) return result;
        for (int i = 0; i < size; i++) {
            if (i == 0) result = value[1] & 0x3f;
            else
                result = result << 8 | value[i + 1] & 0xff;
        }
        return result;
    }

    public static byte[] encodeVarInt(int value) {
        int size = varIntLength(value);
        byte[] arr = new byte[size];
        // Fills from the last byte backward and only the last byte lacks the 0x80 continuation
        // bit, so 300 becomes 0x82 0x2c, the form readVarInt expects.
        int offset = size - 1;
        arr[offset] = (byte) (value & 0x7f);
        while (offset > 0) {
            value >>= 7;
            arr[--offset] = (byte) (value | 0x80);
        }
        return arr;
    }

    public static byte[] encodeSignedInt(int signedValue) {
        // The width comes from the magnitude and the bytes are two's complement, which
        // Attribute.getInteger sign-extends, so 5 gives 0x05 and -5 gives 0xfb.
        int value = signedValue >= 0 ? signedValue : (~signedValue + 1);
        int size;
        // A magnitude of exactly 127 already takes two bytes, so 200 encodes as 0x00 0xc8 and the
        // leading zero keeps the sign bit clear for the reader.
        if (value < 127) {
            size = 1;
        } else {
            if (value < 32767) {
                size = 2;
            } else {
                if (value < 8388607) {
                    size = 3;
                } else {
                    size = 4;
                }
            }
        }
        byte[] arr = new byte[size];
        for (int offset = 0; offset < size; offset++) {
            arr[offset] = (byte) (signedValue >> (8 * (size - offset - 1)));
        }
        // Keeps the sign bit of the first byte set for negatives: -128 has magnitude 128, so size
        // 2 and bytes 0xff 0x80.
        if (signedValue < 0) {
            arr[0] |= 0xffffff80;
        }
        return arr;
    }
}
