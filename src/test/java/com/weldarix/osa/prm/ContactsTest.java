package com.weldarix.osa.prm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.ContactListActivity;
import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prmstub.PrmServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private PrmServer server;

    @Before
    public void startServer() throws IOException {
        server = new PrmServer(PrmServer.DEFAULT_PORT);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theContactsTabListsTheEnrolledPeopleOfTheAddressBookSortedByPinyin() throws IOException {
        enrolElsewhere(server, "13900000002");
        enrolElsewhere(server, "13900000003");
        Phone phone = new Phone();
        phone.contacts.add("张三", "13900000002");
        phone.contacts.add("王五", "13700000009");
        phone.contacts.add("李四", "+86 139-0000-0003");
        Accounts.enrol(phone, server, "13800000001");

        ContactListActivity list = contactsTab(phone);
        phone.waitUntil("two contacts", 60000, () -> rows(list).length == 2);
        assertEquals("李四 13900000003", rows(list)[0]);
        assertEquals("张三 13900000002", rows(list)[1]);

        // a change in the address book syncs again 10 s later
        enrolElsewhere(server, "13900000004");
        phone.contacts.add("赵六", "13900000004");
        phone.run(9000);
        assertEquals(2, rows(list).length);
        phone.waitUntil("the third contact", 60000, () -> rows(list).length == 3);
        assertEquals("赵六 13900000004", rows(list)[2]);

        // the app keeps the list: after a restart it shows before any new match comes in
        phone.restart().waitFor(MainActivity.class, 10000);
        ContactListActivity again = contactsTab(phone);
        assertEquals("李四 13900000003", rows(again)[0]);
        assertEquals(3, rows(again).length);
    }

    /** Opens the contacts tab of the main screen. */
    static ContactListActivity contactsTab(Phone phone) {
        MainActivity main = (MainActivity) phone.top();
        ((RadioButton) main.findViewById(R.id.radio_contact)).performClick();
        phone.run(100);
        return (ContactListActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    /** The name and number of each row of the contact list. */
    static String[] rows(Activity list) {
        ListView view = list.findViewById(R.id.contact_list_view);
        String[] rows = new String[view.getAdapter().getCount() - view.getFooterViewsCount()];
        for (int i = 0; i < rows.length; i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows[i] = ((TextView) row.findViewById(R.id.hy_tab_list_item_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.hy_tab_list_item_xxid)).getText();
        }
        return rows;
    }

    /** Another phone enrols a number: enroll.do with the number, then with the code of the SMS. */
    static void enrolElsewhere(PrmServer server, String number) throws IOException {
        byte[] key = attribute(post(server, frame(17, number.getBytes(UTF_8))), 24);
        byte[] code = server.lastSmsCode(number).getBytes(UTF_8);
        post(server, frame(24, key, 25, code, 27, new byte[] {7}));
    }

    /** A KMPP IQ request frame: FF len 03, then FE len tag value for each attribute. */
    private static byte[] frame(Object... attributes) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x03);
        for (int i = 0; i < attributes.length; i += 2) {
            byte[] value = (byte[]) attributes[i + 1];
            body.write(0xFE);
            body.write(value.length + 1);
            body.write((Integer) attributes[i]);
            body.writeBytes(value);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xFF);
        frame.write(body.size());
        frame.writeBytes(body.toByteArray());
        return frame.toByteArray();
    }

    private static byte[] post(PrmServer server, byte[] frame) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.httpPort() + "/enroll.do").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(frame);
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The value of an attribute of a response frame (lengths below 128). */
    private static byte[] attribute(byte[] frame, int tag) {
        int at = 3;
        while (at < frame.length) {
            int type = frame[at] & 0xFF, len = frame[at + 1] & 0xFF;
            if (type == 0xFE && (frame[at + 2] & 0x3F) == tag) {
                return Arrays.copyOfRange(frame, at + 3, at + 2 + len);
            }
            at += 2 + len;
        }
        throw new AssertionError("no attribute " + tag);
    }
}
