/*
 * Response form of a transaction packet, built empty, from bytes or as the reply to a request,
 * that prints success or failure.
 */
package com.weldarix.osa.prm.kmpp.model;

/**
 * KMPP Response packet
 */
public final class ResponsePacket extends TransactionPacket {
    public ResponsePacket() {
        // Defaults to packet type 3, IQ, which gives header 0x83 once the response bit is set.
        super((byte) 3);
        setResponse(true);
    }

    public ResponsePacket(byte t, int size, byte[] v, int offset) {
        super(t, size, v, offset);
    }

    public ResponsePacket(RequestPacket req) throws IllegalAccessException {
        // Copies the whole request header, bit 6 included, sets the response bit and adds a copy
        // of the request's tag 4 attribute, the transaction id that getTid reads.
        super(req.getHeader());
        setResponse(true);
        Attribute tid = req.getAttribute((byte) 4);
        if (tid == null) {
            throw new IllegalAccessException("Bad request: no tid.");
        }
        setAttribute(new Attribute(tid));
    }

    public ResponsePacket(byte[] buf) {
        super(buf);
    }

    @Override
    protected final void describeHeader(StringBuilder buf) {
        if (isRequest()) buf.append("Req ");
        else buf.append("Rsp ");
        ByteUtils.appendIndexed(getPacketType(), typeNames, buf);
        buf.append(isFailed() ? " Failed\n" : " Success\n");
    }
}
