package com.weldarix.osa.prm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.ContactDetailActivity;
import com.weldarix.osa.prm.activities.ContactListActivity;
import com.weldarix.osa.prm.activities.R;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prmstub.PrmServer;

/** Apart from ContactsTest: the app runs once per process. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

    /**
     * A new server for each test, started before it and stopped after.
     */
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
    public void theContactDetailShowsTheNumbersAndAddressesOfTheBookAndActsOnThem() throws IOException {
        // The contact's mobile is enrolled, so the contact is listed. It is the server's first
        // user, cuid 1.
        ContactsTest.enrolElsewhere(server, "13900000002");
        Phone phone = new Phone();
        long id = phone.contacts.add("张三", "13900000002");
        // Home number and work mail, together with the mobile, make the three rows checked below.
        phone.contacts.addPhone(id, "010-12345678", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        phone.contacts.addEmail(id, "zhang@example.com", ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        Accounts.enrol(phone, server, "13800000001");
        ContactListActivity list = ContactsTest.contactsTab(phone);
        phone.waitUntil("the contact", 60000, () -> ContactsTest.rows(list).length == 1);

        ListView view = list.findViewById(R.id.contact_list_view);
        view.getAdapter().getView(0, null, view).findViewById(R.id.contactitem_btn).performClick();
        ContactDetailActivity detail = phone.waitFor(ContactDetailActivity.class, 2000);
        ViewGroup items = detail.findViewById(R.id.contactdetail_detaillist);
        // One row each: mobile, home number, email.
        assertEquals(3, items.getChildCount());
        assertTrue(phone.screen(), phone.screen().contains("[张三] [13900000002]"));
        assertTrue(phone.screen(), phone.screen().contains(
                "[手机] [13900000002] [住宅] [010-12345678] [单位  电子邮件] [zhang@example.com]"));

        items.getChildAt(1).performClick(); // the home number: call or SMS
        // Item 0 of a number's dialog is call, item 1 is SMS.
        shadowOf(phone.alert()).clickOnItem(0);
        phone.run(100);
        // The last intent the app sent outside is the one just triggered.
        Intent call = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://010-12345678", call.getDataString());
        items.getChildAt(0).performClick();
        shadowOf(phone.alert()).clickOnItem(1);
        phone.run(100);
        Intent sms = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900000002", sms.getDataString());
        items.getChildAt(2).performClick();
        phone.run(100);
        Intent mail = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"zhang@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        detail.findViewById(R.id.contactdetail_btn_text).performClick();
        ChatActivity chat = phone.waitFor(ChatActivity.class, 2000);
        // The cuid extra is a short.
        assertEquals("the server's first user", 1, chat.getIntent().getShortExtra("cuid", (short) 0));

        // a contact the app no longer has (deleted meanwhile): its detail screen just closes
        chat.startActivity(new Intent(chat, ContactDetailActivity.class).putExtra("cuid", (short) 99));
        // Gives the detail screen time to open and close again.
        phone.run(500);
        assertSame(chat, phone.top());
    }
}
