package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.notify.MessageStatusNotify;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.ResourceId;
import com.weldarix.osa.prm.kmpp.transaction.Direction;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The core's own packets and files, without the app around them. */
public class CoreModelTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aVoiceFileThatCannotBeWrittenGivesNoPath() {
        // The "removed" directory is never created, so the write cannot succeed. An empty string
        // is the expected answer, not an exception.
        String path = new File(folder.getRoot(), "removed/clip.amr").getPath();
        assertEquals("", FileManager.writeVoiceFile(null, new byte[] {1, 2, 3}, path));
    }

    @Test
    public void aStatusNotifyWithoutItsStatusPrints() throws Exception {
        String text = statusNotifyWithoutStatus().toString();
        // The printed text is the failure message, so a mismatch shows what was printed.
        assertTrue(text, text.contains("msgId=7"));
    }

    /** A status notify for message 7 from cuid 5 that leaves out the optional status. */
    static MessageStatusNotify statusNotifyWithoutStatus() throws Exception {
        // Only the sender and the message id are set; the status attribute is left out on purpose.
        RequestPacket request = new RequestPacket((byte) 1);
        Attribute from = new Attribute();
        from.setAddressValue((byte) 3, new ResourceId(Integer.valueOf(5)));
        request.setAttribute(from);
        Attribute msgId = new Attribute();
        msgId.setIntValue((byte) 16, 7);
        request.setAttribute(msgId);
        // An incoming transaction around the request, with its other parts null.
        return new MessageStatusNotify(new Transaction(null, request, null, Direction.Incoming));
    }
}
