package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;

import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.ErrorCondition;
import com.weldarix.osa.prm.kmpp.model.ResourceId;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The KMPP values as the codec writes and reads them: ints, addresses, status bytes. */
public class KmppModelTest {

    @Test
    public void aNegativeIntReadsBackAsWritten() throws Exception {
        Attribute attr = new Attribute();
        // A negative value checks that the sign survives the write and the read.
        attr.setIntValue((byte) 16, -5);
        assertEquals(Integer.valueOf(-5), attr.getInteger());
    }

    @Test
    public void aJidIsWrittenAsItWasRead() throws Exception {
        ResourceId jid = new ResourceId(new byte[] {2, 'a', 'b', 'c'}, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jid.write(out);
        // Only the three characters are written back; the leading byte of the buffer is not part
        // of the output.
        assertEquals("abc", out.toString("UTF-8"));
    }

    @Test
    public void aStatusWithOnlyItsTagPrints() {
        // Tag 0xFE prints as STATUS. With no value, only the tab follows the name.
        assertEquals("STATUS:\t", new Attribute(new byte[] {(byte) 0xFE, 1, 5}, 0).toString());
    }

    @Test
    public void aFatalConditionTakesTheFatalNames() {
        StringBuilder text = new StringBuilder();
        new ErrorCondition((byte) 0xA0).describe(text);
        // The expected text fixes the exact spacing between the names.
        assertEquals("Non-Retriable\tFatalaborted", text.toString());
    }
}
