package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.ContactDetailActivity;
import com.weldarix.osa.prm.activities.ContactListActivity;
import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.activities.StatisticActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prmstub.PrmServer;

/** Settings, traffic statistics: message counts and the auto-start box. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStatisticsTest {

    private final PrmServer server = new PrmServer(PrmServer.DEFAULT_PORT);

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aTextToMyselfCountsAsSentAndAsReceived() {
        Phone phone = new Phone();
        // With the own number in the address book, the user is his own contact, so the text goes
        // to himself.
        phone.contacts.add("Me", SettingsTest.NUMBER);
        SettingsTest.settingsTab(phone, server);
        ContactListActivity list = ContactsTest.contactsTab(phone);
        // Only the own contact is listed.
        phone.waitUntil("me among the contacts", 30000, () -> ContactsTest.rows(list).length == 1);
        ListView rows = list.findViewById(R.id.contact_list_view);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.contactitem_btn).performClick();
        phone.waitFor(ContactDetailActivity.class, 2000).findViewById(R.id.contactdetail_btn_text).performClick();
        ChatActivity chat = phone.waitFor(ChatActivity.class, 2000);
        ChatTest.send(chat, "hi me");
        ListView messages = chat.findViewById(R.id.chatList);
        // Two items: the sent text and the same text coming back from the server.
        phone.waitUntil("the text coming back", 30000, () -> messages.getAdapter().getCount() == 2);
        phone.back();
        phone.waitFor(MainActivity.class, 2000);
        SettingsTest.openSettingsTab(phone).findViewById(R.id.setting_flowstat_button).performClick();
        StatisticActivity stats = phone.waitFor(StatisticActivity.class, 2000);
        // Gives the statistics screen time to fill its fields.
        phone.run(200);

        assertEquals(SettingsTest.NUMBER, text(stats, R.id.statistic_currentUser));
        // settingsTab turned Wi-Fi on, so the text's traffic is counted there and cannot read 0.0.
        assertFalse("Wi-Fi traffic", text(stats, R.id.tv_statistic_wifi).startsWith("0.0"));
        for (int id : new int[] {R.id.tv_statistic_month_sent_text, R.id.tv_statistic_month_receive_text,
                R.id.tv_statistic_total_send_text, R.id.tv_statistic_total_receive_text,
                R.id.tv_statistic_month_send_message, R.id.tv_statistic_total_receive_message}) {
            // The message names the field, so a failure says which counter is off. Each reads one,
            // as the text was both sent and received.
            assertEquals(stats.getResources().getResourceEntryName(id), "1条", text(stats, id));
        }
        // Only a text went out, so the voice counter stays at zero.
        assertEquals("0条", text(stats, R.id.tv_statistic_month_sent_voice));

        SharedPreferences prefs = phone.app.getSharedPreferences("35haoyou_setting", 0);
        CheckBox autoStart = stats.findViewById(R.id.statistic_autoboot);
        // Auto-start is on after enrolment.
        assertTrue(autoStart.isChecked());
        autoStart.performClick(); // off asks first
        phone.alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.run(50);
        assertTrue(autoStart.isChecked());
        // Each default is the opposite of the expected value, so a missing key also fails.
        assertTrue(prefs.getBoolean("autoboot", false));
        autoStart.performClick();
        phone.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(50);
        assertFalse(prefs.getBoolean("autoboot", true));
        autoStart.performClick(); // on is saved at once
        // Switching on shows no dialog.
        assertNull(phone.alert());
        assertTrue(prefs.getBoolean("autoboot", false));
    }

    private static String text(StatisticActivity stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }
}
