/*
 * Decodes a one-byte status code into readable text: bit 7 marks the condition non-retriable, the
 * top three bits select a type and the low five bits a condition, and each part is looked up in a
 * name table.
 */
package com.weldarix.osa.prm.kmpp.model;

/**
 * Error condition
 */
public final class ErrorCondition {
    private static String typeNames[] = {"Wait", "Modify", "Auth", "SASL", "Continue", "Fatal", "stream"};
    private static String[] streamNames = {"reset"};
    private static String[] fatalNames = {"aborted", "encryption"};
    private static String[] conditionNames = {"00", "01", "02", "03", "04", "malformed", "invalid_rid",
            "unsupported", "unimplemented", "deprecated", "redirect", "conflict", "unauthorized",
            "reject", "expired", "gone", "not_found", "unknown", "unavailable", "unreachable",
            "maintenance", "constraint", "not_ready"};
    private byte value;

    public ErrorCondition() {
        this((byte) 0);
    }

    public ErrorCondition(byte val) {
        this.value = val;
    }

    public final byte getValue() {
        return value;
    }

    public final void describe(StringBuilder buf) {
        // Bit 7 is also the top bit of the type, so types 4 to 7, including Fatal and stream,
        // always print as Non-Retriable.
        boolean isRetriable = (value & 0x80) == 0;
        if (!isRetriable) {
            buf.append("Non-");
        }
        buf.append("Retriable\t");

        byte type = getType();
        // Type and condition are appended with no separator, so 0xA1 prints Non-Retriable, a tab,
        // then Fatalencryption (type 5, condition 1).
        ByteUtils.appendIndexed(type, typeNames, buf);

        byte cond = getCondition();
        // Types 5 (Fatal) and 6 (stream) use their own condition name tables; all others share
        // conditionNames.
        switch (type) {
            case 5:
                ByteUtils.appendIndexed(cond, fatalNames, buf);
                break;
            case 6:
                ByteUtils.appendIndexed(cond, streamNames, buf);
                break;
            default:
                ByteUtils.appendIndexed(cond, conditionNames, buf);
                break;
        }
    }

    public final byte getType() {
        // Masking with 0xff before the shift stops the byte's sign from spreading into the result,
        // which keeps it between 0 and 7.
        return (byte) ((value & 0xff) >> 5);
    }

    public final byte getCondition() {
        // Conditions 23 to 31 have no entry in conditionNames and print as hex.
        return (byte) (value & 0x1f);
    }
}
