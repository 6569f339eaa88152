package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.controller.PrmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prmstub.PrmServer;

/**
 * A text to the own number, typed offline, comes back after reconnecting while the user is on the
 * sessions tab: it is notified, and tapping the notification opens its chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {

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
    public void tappingTheNotificationOfATextThatArrivedWhileItsChatWasClosedOpensTheChat() throws Exception {
        ChatActivity chat = ChatTest.openChatWithMyself(phone, server);
        // Stopping the server drops the link. The text is typed only once the app knows it cannot
        // send, so it waits offline.
        server.stop();
        phone.waitUntil("the link to drop", 100000,
                () -> !PrmService.getInstance().getSessionManager().canSendNetData());
        ChatTest.send(chat, "while away");
        // Leaves the chat, so the text comes back while its chat is closed.
        chat.findViewById(R.id.chat_back).performClick();
        phone.waitFor(MainActivity.class, 2000);
        server.start();
        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
        // A long wait because reconnecting is slow in clock time. The notification is the one with
        // id 1.
        phone.waitUntil("the notification", 600000, () -> shadowOf(notifications).getNotification(1) != null);
        // Sending the content intent does what tapping the notification does.
        shadowOf(notifications).getNotification(1).contentIntent.send();
        ChatActivity opened = phone.waitFor(ChatActivity.class, 5000);
        // Position 1 is the received copy; position 0 is the text sent to the own number.
        assertEquals("while away", ChatTest.text(opened, 1));
    }
}
