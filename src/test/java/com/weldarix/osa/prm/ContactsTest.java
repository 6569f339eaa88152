package com.weldarix.osa.prm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.ContactListActivity;
import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        // Only these two numbers are enrolled, so 王五 (13700000009) is never listed.
        enrolElsewhere(server, "13900000002");
        enrolElsewhere(server, "13900000003");
        Phone phone = new Phone();
        phone.contacts.add("张三", "13900000002");
        phone.contacts.add("王五", "13700000009");
        // Written with +86, spaces and dashes, and still matched as 13900000003.
        phone.contacts.add("李四", "+86 139-0000-0003");
        Accounts.enrol(phone, server, "13800000001");

        ContactListActivity list = contactsTab(phone);
        phone.waitUntil("two contacts", 60000, () -> rows(list).length == 2);
        // Pinyin order: Li before Zhang.
        assertEquals("李四 13900000003", rows(list)[0]);
        assertEquals("张三 13900000002", rows(list)[1]);

        // a change in the address book syncs again 10 s later
        enrolElsewhere(server, "13900000004");
        phone.contacts.add("赵六", "13900000004");
        // 9 s is short of the 10 s delay, so the new contact must not be listed yet.
        phone.run(9000);
        assertEquals(2, rows(list).length);
        phone.waitUntil("the third contact", 60000, () -> rows(list).length == 3);
        // Zhao sorts after Zhang in pinyin, so the new contact is last.
        assertEquals("赵六 13900000004", rows(list)[2]);

        // the app keeps the list: after a restart it shows before any new match comes in
        phone.restart().waitFor(MainActivity.class, 10000);
        ContactListActivity again = contactsTab(phone);
        assertEquals("李四 13900000003", rows(again)[0]);
        // The stored list comes back whole, not only its first row.
        assertEquals(3, rows(again).length);
    }

    /** Opens the contacts tab of the main screen. */
    static ContactListActivity contactsTab(Phone phone) {
        MainActivity main = (MainActivity) phone.top();
        ((RadioButton) main.findViewById(R.id.radio_contact)).performClick();
        // Lets the tab switch finish before its activity is read.
        phone.run(100);
        return (ContactListActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    /** The name and number of each row of the contact list. */
    static String[] rows(Activity list) {
        ListView view = list.findViewById(R.id.contact_list_view);
        // Footer rows are not contacts and are left out.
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
        // Field 24 of the reply is the key that the second request sends back together with the
        // SMS code.
        byte[] key = post(server, new PrmServer.Pkt(3).put(17, number.getBytes(UTF_8))).get(24);
        assertNotNull("the SMS step's key", key);
        // The code the server sent to that number's SMS.
        byte[] code = server.lastSmsCode(number).getBytes(UTF_8);
        post(server, new PrmServer.Pkt(3).put(24, key).put(25, code).put(27, new byte[] {7}));
    }

    private static PrmServer.Pkt post(PrmServer server, PrmServer.Pkt request) throws IOException {
        // Posts straight to the stub's HTTP port, without going through the app.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.httpPort() + "/enroll.do").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(request.frame());
        }
        // The reply is read only after the request body has been written and closed.
        try (InputStream in = c.getInputStream()) {
            return PrmServer.readFrame(in);
        }
    }
}
