package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import prmstub.PrmServer;

@RunWith(RobolectricTestRunner.class)
public class ChatHintTest {

    /**
     * A server on the default port per test, started before it and stopped after.
     */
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
    public void anEmptyTextIsNotSentButHinted() {
        ChatActivity chat = ChatTest.openChatWithMyself(phone, server);
        // The edit box is still empty when send is tapped.
        chat.findViewById(R.id.send).performClick();
        assertEquals(chat.getString(R.string.chat_input_empty_msg), ShadowToast.getTextOfLatestToast());
        // The empty text creates no message item.
        assertTrue(ChatTest.items().isEmpty());
    }
}
