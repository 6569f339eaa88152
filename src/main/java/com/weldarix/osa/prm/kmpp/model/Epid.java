/*
 * Holds a copy of a one- or sixteen-byte identifier, writes those raw bytes to a stream and prints
 * them as hex.
 */
package com.weldarix.osa.prm.kmpp.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Epid {
    private byte bytes[];

    public Epid(byte[] buf) {
        this(buf, 0, buf.length);
    }

    /**
     * Any size other than 1 or 16 is refused; the bytes from offset are copied, so later changes
     * to buf are not seen.
     */
    public Epid(byte[] buf, int offset, int size) {
        if (size != 1 && size != 16) {
            throw new IllegalArgumentException("Buffer invalid: Epid.");
        }
        if (buf.length < size) {
            throw new IllegalArgumentException("Buffer invalid: Epid.");
        }
        bytes = new byte[size];
        System.arraycopy(buf, offset, bytes, 0, size);
    }

    public final void writeTo(ByteArrayOutputStream stream) throws IOException {
        stream.write(bytes);
    }

    @Override
    public final String toString() {
        byte[] buf = bytes;
        StringBuilder buffer = new StringBuilder("");
        if(buf != null && buf.length > 0){
            for(int i = 0; i < buf.length; i ++){
                String hex = Integer.toHexString(buf[i] & 0xff);
                if(hex.length() < 2) buffer.append(0);
                buffer.append(hex);
            }
            return buffer.toString();
        }
        return null;
    }
}
