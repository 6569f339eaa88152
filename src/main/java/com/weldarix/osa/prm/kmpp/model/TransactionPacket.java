/*
 * Adds transaction helpers to Packet: the request or response direction from header bit 7, the
 * transaction id from attribute tag 4, the status from tag 5, and access to a single child.
 */
package com.weldarix.osa.prm.kmpp.model;

import com.weldarix.osa.prm.kmpp.transaction.Transaction;

public class TransactionPacket extends Packet {
    /**
     * Public slot for an associated Transaction; nothing in this class reads or sets it.
     */
    public Transaction transaction;

    public TransactionPacket(byte t) {
        super(t);
    }

    public TransactionPacket(byte t, int size, byte[] v, int offset) {
        super(t, size, v, offset);
    }

    public TransactionPacket(byte[] buf) {
        // Parses a whole packet starting at index 0 of buf.
        super(buf, 0);
    }

    public final void setChild(TlvElement content) {
        // Clearing first leaves exactly one child.
        this.clearChildren();
        this.addChild(content);
    }

    @Override
    protected void describeHeader(StringBuilder buf) {
        if (isRequest()) buf.append("Req ");
        else buf.append("Rsp ");
        ByteUtils.appendIndexed(getPacketType(), typeNames, buf);
        buf.append("\n");
    }

    public final boolean isRequest() {
        return !this.isResponse();
    }

    public final Integer getTid() {
        Attribute tid = getAttribute((byte) 4);
        // Null when the attribute is absent or its integer cannot be read.
        return (tid == null) ? null : tid.getInteger();
    }

    public final ErrorCondition getStatus() {
        Attribute status = getAttribute((byte) 5);
        return (status == null) ? null : status.getErrorCondition();
    }

    public final TlvElement getFirstChild() {
        return (this.getChildren().size() == 0) ? null : (TlvElement) this.getChildren().get(0);
    }


}
