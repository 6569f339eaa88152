/*
 * Request form of a transaction packet that prints whether a reply is wanted.
 */
package com.weldarix.osa.prm.kmpp.model;

/**
 * KMPP Request packet
 */
public final class RequestPacket extends TransactionPacket {
    public RequestPacket(byte t) {
        super(t);
        // Clears bit 7 in case the header passed in has it set.
        setResponse(false);
    }

    public RequestPacket(byte t, int size, byte[] v, int offset) {
        super(t, size, v, offset);
    }

    @Override
    protected final void describeHeader(StringBuilder buf) {
        if (isRequest()) buf.append("Req ");
        else buf.append("Rsp ");
        ByteUtils.appendIndexed(getPacketType(), typeNames, buf);
        buf.append(needsResponse() ? " Need Rsp\n" : " No Need Rsp\n");
    }

    public final boolean needsResponse() {
        // On a request, header bit 6 marks that no response is expected, so 0x43 prints as Req IQ
        // No Need Rsp.
        return !isFailed();
    }
}
