/*
 * Wraps a tag-length-value element of type 0xfe whose value is a flags byte followed by the
 * payload, where the low six bits of the flags byte are the attribute tag. Each setter rebuilds
 * the whole value as tag byte plus encoded payload and stores the tag as flags. Each getter reads
 * the payload after that first byte and returns null instead of throwing when it cannot be read.
 * appendTo prints the tag name, then decodes the payload in the way its tag selects.
 */
package com.weldarix.osa.prm.kmpp.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * KMPP Attribute
 */
public final class Attribute extends TlvElement {
    /**
     * Printable tag names indexed by tags 0 to 5; other tags print as two hex digits.
     */
    private static String[] names;
    /**
     * Copy of the value's first byte; only its low six bits are exposed, through getTag.
     */
    private byte flags;

    static {
        names = new String[]{"SCOPE", "ORDER", "TO", "FROM", "TID", "STATUS"};
    }

    public Attribute() {
        super((byte) 0xfe);
    }

    public Attribute(Attribute attr) {
        super(attr);
        this.flags = attr.flags;
    }

    /**
     * Parses an element at offset; a value with no bytes has no flags byte, so it is refused.
     */
    public Attribute(byte[] buf, int offset) {
        super(buf, offset);
        byte[] value = super.getValue();
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("Buffer invalid: Attribute.");
        }
        this.flags = value[0];
    }

    public final byte getTag() {
        // The top two bits of the flags byte are dropped, so a flags byte of 0x44 gives tag 4.
        return (byte) (flags & 0x3f);
    }

    public final void setIntValue(byte tag, int value) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(tag);
        // Example: 300 encodes as the two bytes 0x01 0x2c, so the whole value becomes tag, 0x01,
        // 0x2c.
        stream.write(ByteUtils.encodeSignedInt(value));
        setValue(stream.toByteArray());
        flags = tag;
    }

    public final void setAddressValue(byte tag, ResourceId value) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(tag);
        value.write(stream);
        setValue(stream.toByteArray());
        this.flags = tag;
    }

    public final void setStringValue(byte tag, String str) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(tag);
        stream.write(str.getBytes("UTF-8"));
        setValue(stream.toByteArray());
        flags = tag;
    }

    public final void setBytesValue(byte tag, byte[] bytes) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(tag);
        stream.write(bytes);
        setValue(stream.toByteArray());
        this.flags = tag;
    }

    /**
     * Stores the identifier under the fixed tag 16, which Packet keeps among its extended
     * attributes because it is above 15.
     */
    public final void setPayload(Guid16 payload) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(16);
        payload.write(stream);
        setValue(stream.toByteArray());
        this.flags = 16;
    }

    @Override
    public final byte[] getValue() {
        try {
            byte[] value = super.getValue();
            // Drops the flags byte; a null value lands in the catch and gives null.
            byte[] newValue = new byte[value.length - 1];
            System.arraycopy(value, 1, newValue, 0, newValue.length);
            return newValue;
        } catch (Exception e) {
        }
        return null;
    }

    public final String getString() {
        try {
            byte[] value = super.getValue();
            // Decodes the bytes after the flags byte; a value holding only the flags byte gives
            // null.
            return ByteUtils.readString(value, value.length - 1);
        } catch (Exception ignored) {
        }
        return null;
    }

    public final Integer getInteger() {
        try {
            byte[] value = super.getValue();
            // The payload is big-endian two's complement of one to four bytes; an empty payload
            // reads as 0.
            int size = value.length - 1;
            if (size == 0) return Integer.valueOf(0);
            boolean isNegative = false;
            if ((value[1] & 0x80) != 0) isNegative = true;
            int result = 0;
            for (int i = 0; i < size; i++) {
                result = result << 8 | value[i + 1] & 0xff;
            }
            if (isNegative) {
                // Shifting left and then arithmetically right copies the sign bit over the unused
                // high bytes: payload 0xfb has size 1 and shift 24, which gives -5.
                int bitLength = (4 - size) * 8;
                if (bitLength > 0)
                    result = result << bitLength >> bitLength;
                return Integer.valueOf(result);
            }
            return Integer.valueOf(result);
        } catch (Exception ignored) {
        }
        return null;
    }

    public final ResourceId getAddress() {
        try {
            byte[] value = super.getValue();
            return new ResourceId(value, value.length - 1);
        } catch (Exception ignored) {
        }
        return null;
    }

    public final ErrorCondition getErrorCondition() {
        try {
            byte[] value = super.getValue();
            // The condition is the single byte after the flags byte; any further bytes are
            // ignored.
            return new ErrorCondition(value[1]);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public final void appendTo(StringBuilder buf) {
        ByteUtils.appendIndexed(getTag(), names, buf);
        buf.append(":\t");
        byte tag = getTag();
        // Tags 0 and 5 hold an error condition, 1 and 4 an integer and 2 and 3 an address; any
        // other tag prints its payload as hex.
        switch (tag) {
            case 0: // SCOPE
            case 5: // STATUS
                ErrorCondition condition = getErrorCondition();
                if (condition != null) condition.describe(buf);
                break;
            case 1: // ORDER
            case 4: // TransactionId
                Integer integer = getInteger();
                buf.append(integer);
                break;
            case 2: //Address-Attribute
            case 3: //Address-Attribute
                ResourceId resourceId = getAddress();
                // Only Guid, Jid and Cid addresses are printed; other kinds and an address that
                // does not parse add nothing.
                if (resourceId == null) break;
                if(resourceId.getKind() == AddressType.Guid){
                    ByteUtils.appendHexBytes(buf, resourceId.getGuid());
                }else if(resourceId.getKind() == AddressType.Jid){
                    buf.append(resourceId.getJid());
                }else if(resourceId.getKind() == AddressType.Cid){
                    buf.append(resourceId.getCid());
                }
                break;
            default:
                ByteUtils.appendHexBytes(buf, getValue());
        }
    }
}
