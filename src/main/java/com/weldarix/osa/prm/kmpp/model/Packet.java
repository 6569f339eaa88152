/*
 * Models a KMPP packet as a TLV element of type 0xff whose value is a header byte, then a run of
 * attributes that each start with 0xfe, then child elements up to the end. parse splits a received
 * value into fixed attributes indexed by tags 0 to 15, extended attributes with higher tags, and
 * children; a child that starts with 0xff is parsed recursively as a Packet. write rebuilds that
 * value in a fixed order and wraps it with the type byte and a variable-length size. appendTo
 * prints the packet line by line.
 */
package com.weldarix.osa.prm.kmpp.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * KMPP Packet
 */
public class Packet extends TlvElement {
    /**
     * Packet-type names indexed by the header's low six bits; REG is 0 and RXT is 5.
     */
    public static final String[] typeNames = {
            "REG", "MSG", "PRS", "IQ", "USR", "RXT",
    };
    /**
     * Bit 7 marks a response, bit 6 is read by isFailed and the low six bits are the packet type,
     * so 0x83 is an IQ response.
     */
    private byte header;//消息类型  消息方向

    /**
     * Slot n holds the attribute with tag n for tags 0 to 15; null means absent.
     */
    private Attribute[] attributes;//属性名
    /**
     * Attributes with tags above 15, kept in the order they arrive.
     */
    private ArrayList extendedAttributes;//扩展属性
    private ArrayList children;

    /**
     * Builds an empty outgoing packet with header t; the element type is always 0xff.
     */
    public Packet(byte t) {
        super((byte) 0xff);
        header = t;
        attributes = new Attribute[16];
        extendedAttributes = new ArrayList();
        children = new ArrayList();
    }

    public Packet(byte t, int size, byte[] v, int offset) {
        // parse requires type 0xff, so t must be 0xff or construction throws.
        super(t, size, v, offset);
        parse(getValue());
    }

    public Packet(byte[] buf, int offset) {
        super(buf, offset);
        parse(getValue());
    }

    private void parse(byte[] value) {
        if (getType() != (byte) 0xff) {
            throw new IllegalArgumentException("BUffer error.");
        }
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("BUffer error.");
        }
        // The collections are created here because the parsing constructors do not go through
        // Packet(byte).
        this.attributes = new Attribute[16];
        this.extendedAttributes = new ArrayList();
        this.children = new ArrayList();
        int offset = 0;
        this.header = value[offset];
        Attribute attr;
        // Attributes are read while the next byte is 0xfe; a repeated tag of 15 or less overwrites
        // the earlier attribute, while repeated higher tags are all kept.
        for (++offset; offset < value.length && value[offset] == (byte) 0xfe; offset += attr.getSize()) {
            attr = new Attribute(value, offset);
            if (attr.getTag() <= 15) {
                this.attributes[attr.getTag()] = attr;
                continue;
            }
            this.extendedAttributes.add(attr);
        }
        TlvElement tlv;
        // Everything after the attributes is read as children until the value ends, so no
        // attribute can follow a child.
        for (; offset < value.length; offset += tlv.getSize()) {
            if (value[offset] == (byte) 0xff) tlv = new Packet(value, offset);
            else tlv = new TlvElement(value, offset);
            this.children.add(tlv);
        }
    }

    public final byte getHeader() {
        return this.header;
    }

    public final Attribute getAttribute(byte tag) {
        // When several extended attributes share a tag, the first one is returned.
        if (tag > 15) {
            for (int index = 0; index < this.extendedAttributes.size(); index++) {
                if (((Attribute) this.extendedAttributes.get(index)).getTag() != tag) continue;
                return (Attribute) this.extendedAttributes.get(index);
            }
            return null;
        }
        return this.attributes[tag];
    }

    public final void setAttribute(Attribute attr) {
        byte tag = attr.getTag();
        int index;
        if (tag > 15) {
            // Removes only the first attribute with the same tag and then appends, so the
            // replacement moves to the end of the list.
            for (index = 0; index < this.extendedAttributes.size(); index++)
                if (((Attribute) this.extendedAttributes.get(index)).getTag() == tag) {
                    this.extendedAttributes.remove(index);
                    break;
                }
            this.extendedAttributes.add(attr);
            return;
        }
        this.attributes[tag] = attr;
    }

    public final void addChild(TlvElement child) {
        this.children.add(child);
    }

    @Override
    public final void write(ByteArrayOutputStream stream) throws IOException {
        // The body is built in a side buffer first because its size has to be written before it.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(this.header);
        // Fixed attributes are written in tag order, not arrival order, then the extended ones,
        // then the children.
        for (int index = 0; index <= 15; index++) {
            if (this.attributes[index] == null) continue;
            this.attributes[index].write(buf);
        }
        for (int i = 0; i < this.extendedAttributes.size(); i++)
            ((Attribute) this.extendedAttributes.get(i)).write(buf);
        for (int i = 0; i < this.children.size(); i++)
            ((TlvElement) this.children.get(i)).write(buf);
        // The output is the type byte, the varint length, then the body; a 200-byte body gets the
        // length bytes 0x81 0x48.
        stream.write(this.getType());
        stream.write(ByteUtils.encodeVarInt(buf.size()));
        stream.write(buf.toByteArray());
    }

    public final byte getPacketType() {
        return (byte) (header & 0x3f);
    }

    /**
     * Subclasses override this to add direction and status to the first printed line.
     */
    protected void describeHeader(StringBuilder buf) {
        ByteUtils.appendIndexed(getPacketType(), typeNames, buf);
        buf.append("\n");
    }

    @Override
    public final void appendTo(StringBuilder buf) {
        describeHeader(buf);
        Attribute item;
        int i;

        for (i = 0; i < this.attributes.length; i++) {
            item = this.attributes[i];
            if (item == null) continue;
            item.appendTo(buf);
            buf.append("\n");
        }

        for (i = 0; i < this.extendedAttributes.size(); i++) {
            item = (Attribute) this.extendedAttributes.get(i);
            item.appendTo(buf);
            buf.append("\n");
        }

        for (i = 0; i < this.children.size(); i++) {
            TlvElement child = (TlvElement) this.children.get(i);
            child.appendTo(buf);
            buf.append("\n");
        }
    }

    public final void setResponse(boolean isRsp) {
        // Only bit 7 changes; the packet type and bit 6 are kept.
        if (isRsp) header |= 0x80;
        else header &= 0x7f;
    }

    public final boolean isResponse() {
        return (header & 0x80) != 0;
    }

    public final boolean isFailed() {
        return (this.header & 0x40) != 0;
    }

    public final String getStringAttribute(byte tag) {
        Attribute attr = getAttribute(tag);
        return (attr != null) ? attr.getString() : null;
    }

    public final int getIntAttribute(byte tag) {
        Attribute attr = getAttribute(tag);
        // An absent attribute gives 0, so a stored 0 looks the same as a missing attribute.
        return (attr != null) ? attr.getInteger().intValue() : 0;
    }

    public final byte[] getBytesAttribute(byte tag) {
        Attribute attr = getAttribute(tag);
        return (attr != null) ? attr.getValue() : null;
    }

    /**
     * Returns the live list, so changes the caller makes also change this packet.
     */
    public final ArrayList getChildren() {
        return children;
    }

    public final void clearChildren() {
        children.clear();
    }
}
