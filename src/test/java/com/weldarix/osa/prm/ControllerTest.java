package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.weldarix.osa.prm.activities.StartupPage;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.controller.contact.ContactInfo;
import com.weldarix.osa.prm.controller.contact.PortraitManager;
import com.weldarix.osa.prm.controller.message.SentTextMsgItem;
import com.weldarix.osa.prm.controller.message.SessionBase;
import com.weldarix.osa.prm.controller.message.SessionComparator;
import com.weldarix.osa.prm.controller.message.SingleSession;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.message.TimeoutArgs;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.request.MessageStatusRequest;
import com.weldarix.osa.prm.core.request.PortraitRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Rules inside the controller that no screen shows at once: session order, portrait replies, send responses. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    @Test
    public void aSessionWithoutMessagesSortsTheSameWhicheverWayTheListStarts() {
        SingleSession dated = new SingleSession(), undated = new SingleSession();
        dated.setLastMsgItem(new SentTextMsgItem());
        List<SessionBase> one = new ArrayList<>(Arrays.asList(dated, undated));
        List<SessionBase> other = new ArrayList<>(Arrays.asList(undated, dated));
        Collections.sort(one, new SessionComparator());
        Collections.sort(other, new SessionComparator());
        assertEquals(one.indexOf(undated), other.indexOf(undated));
    }

    @Test
    public void aLatePortraitForARequestDroppedByARebuiltQueueIsNotGivenToTheNewHead() {
        // Storage is mounted so that portraits could be written to the portrait folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Launches the app first, so the app's state is set up before the controller is used.
        new Phone().launch().waitFor(StartupPage.class, 5000);
        PortraitManager portraits = new PortraitManager();
        ContactInfo first = new ContactInfo("A", "13900000011", (short) 11, (short) 11, 0L, "0", 2, 0, true);
        ContactInfo next = new ContactInfo("B", "13900000012", (short) 12, (short) 12, 0L, "0", 2, 0, true);
        portraits.enqueue(first);
        // The rebuilt queue holds only next, so next is the head and first's request is dropped.
        portraits.rebuildQueue(Collections.singletonList(next));
        PortraitRequest late = new PortraitRequest(null);
        // The reply names first's cuid, which is no longer queued.
        late.setExtra(new TimeoutArgs(first.getCuid()));
        late.setPortraitData(new byte[] {1, 2, 3});
        portraits.handleDownload(late);
        // No portrait file may appear under next's cuid.
        assertFalse(new File(FileManager.getPortraitFolderPath() + next.getCuid()).exists());
    }

    @Test
    public void aStatusNotifyWithoutItsStatusIsHandled() throws Exception {
        new Phone().launch().waitFor(StartupPage.class, 5000);
        SingleSession session = new SingleSession();
        session.setCuid((short) 5);
        // Passes when handling the notify throws nothing.
        session.onStatusNotify(CoreModelTest.statusNotifyWithoutStatus());
    }

    @Test
    public void aSentResponseWithoutItsRequestArgsIsHandled() {
        new Phone().launch().waitFor(StartupPage.class, 5000);
        // A response whose request args are null must be handled without throwing.
        PrmService.getInstance().getSessionManager().onMessage(new MessageStatusRequest(null, Command.MessageRsp));
    }
}
