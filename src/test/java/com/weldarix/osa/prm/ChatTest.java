package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.ContactDetailActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.controller.message.MsgItemBase;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prmstub.PrmServer;

/**
 * Text chat. The peer is the user's own number, which the server relays to like any other: it
 * acknowledges the text and sends it back as a received message. One enrolment per process, so
 * ChatReceiveTest, ChatHintTest and ChatNotificationTest hold the other cases.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The own number, also put in the address book so that it is listed among the contacts.
     */
    static final String ME = "13800138001";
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
    public void aTextShowsAsSentWhenAcknowledgedAndOneTypedOfflineGoesOutAfterReconnecting() throws Exception {
        ChatActivity chat = openChatWithMyself(phone, server);
        send(chat, "hello");
        // Right after the send the row shows sending, because the server has not acknowledged it
        // yet.
        assertEquals(R.drawable.sending, statusIcon(chat, 0));
        phone.waitUntil("the sent icon", 100000, () -> statusIcon(chat, 0) == R.drawable.sent);
        assertEquals("hello", text(chat, 0));

        server.stop();
        // Types the next text only after the app knows the link is down, so it is held back.
        phone.waitUntil("the link to drop", 100000,
                () -> !PrmService.getInstance().getSessionManager().canSendNetData());
        send(chat, "later");
        // Position of the text just typed offline, the last item.
        int later = items().size() - 1;
        phone.run(3000);
        // Three seconds with the server down and the text still shows sending.
        assertEquals(R.drawable.sending, statusIcon(chat, later));
        server.start();
        // A long timeout because the app retries the link slowly in clock time.
        phone.waitUntil("the text sent after reconnecting", 600000, () -> statusIcon(chat, later) == R.drawable.sent);
    }

    /** Enrols with the own number in the address book; then the contacts tab, the contact's details, "text". */
    static ChatActivity openChatWithMyself(Phone phone, PrmServer server) {
        // Added before enrolling, so the number is matched on the first contact sync.
        phone.contacts.add("Me", ME);
        Accounts.enrol(phone, server, ME);
        ListView contacts = ContactsTest.contactsTab(phone).findViewById(R.id.contact_list_view);
        phone.waitUntil("my own number among the contacts", 100000,
                () -> contacts.getAdapter().getCount() > contacts.getFooterViewsCount());
        row(contacts, 0).findViewById(R.id.contactitem_btn).performClick();
        phone.waitFor(ContactDetailActivity.class, 5000).findViewById(R.id.contactdetail_btn_text).performClick();
        return phone.waitFor(ChatActivity.class, 5000);
    }

    static void send(ChatActivity chat, String text) {
        EditText edit = chat.findViewById(R.id.chat_edit_text);
        edit.setText(text);
        chat.findViewById(R.id.send).performClick();
        // A cleared edit box means the app took the text.
        assertEquals("", edit.getText().toString());
    }

    /** The messages of the chat with the own number. */
    @SuppressWarnings("unchecked")
    static List<MsgItemBase> items() {
        PrmService service = PrmService.getInstance();
        short cuid = service.getBuddyManager().findByTel(ME).getCuid();
        return service.getSessionManager().getSessionByCuid(cuid).getMsgList();
    }

    static String text(ChatActivity chat, int position) {
        return ((TextView) row(chat.findViewById(R.id.chatList), position).findViewById(R.id.info)).getText().toString();
    }

    private static int statusIcon(ChatActivity chat, int position) {
        ImageView icon = row(chat.findViewById(R.id.chatList), position).findViewById(R.id.img);
        // The resource id the icon was created from, so it can be compared with R.drawable values.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static View row(ListView list, int position) {
        // A fresh row each time (no convertView), built from the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }
}
