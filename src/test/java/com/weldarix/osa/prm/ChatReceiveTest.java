package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.controller.message.MsgItemBase;
import com.weldarix.osa.prm.controller.message.ReceivedTextMsgItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prmstub.PrmServer;

/** A text from the own number arrives in the open chat, is read-reported and kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class ChatReceiveTest {

    private final PrmServer server = new PrmServer(PrmServer.DEFAULT_PORT);
    private final Phone phone = new Phone();

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aReceivedTextIsStoredInItsSessionAndReadReported() {
        ChatActivity chat = ChatTest.openChatWithMyself(phone, server);
        ChatTest.send(chat, "to me");
        // Two items: the sent text and the copy the server relays back.
        phone.waitUntil("the text coming back", 100000, () -> ChatTest.items().size() == 2);
        MsgItemBase received = ChatTest.items().get(1);
        assertTrue(received instanceof ReceivedTextMsgItem);
        assertEquals("to me", ChatTest.text(chat, 1));
        // Waits until the server has acknowledged the read report for the received copy.
        phone.waitUntil("the read report acknowledged", 100000,
                () -> ((ReceivedTextMsgItem) received).isReadAndSent());

        // After the restart, the session and its messages can only come from what the app stored.
        phone.restart();
        MainActivity main = phone.waitFor(MainActivity.class, 10000);
        ListView sessions = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.session_list);
        // The adapter count includes footer rows, so a larger count means at least one session
        // row.
        phone.waitUntil("the session listed", 10000, () -> sessions.getAdapter() != null
                && sessions.getAdapter().getCount() > sessions.getFooterViewsCount());
        // The first row is the only session, the chat with the own number.
        sessions.performItemClick(sessions.getAdapter().getView(0, null, sessions), 0, 0);
        ChatActivity again = phone.waitFor(ChatActivity.class, 5000);
        assertEquals("to me", ChatTest.text(again, 0));
        // Both the sent and the received copy are restored, in their order.
        assertEquals("to me", ChatTest.text(again, 1));
    }
}
