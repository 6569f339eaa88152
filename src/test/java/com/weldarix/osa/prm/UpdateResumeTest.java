package com.weldarix.osa.prm;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.weldarix.osa.prm.activities.R;

import prmstub.PrmServer;

/**
 * Kept apart from UpdateTest, as the app's statics live as long as the JVM: the phone loses its
 * network in the middle of the download (the server is gone meanwhile), the app reports the
 * failure, and once the phone is back online it logs in again and goes on from where it stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateResumeTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private File apk;
    private PrmServer server;

    @Before
    public void offerVersion2() throws Exception {
        apk = tmp.newFile("prm-2.apk");
        server = UpdateTest.offer(apk);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void resumesADownloadThatTheLinkBroke() throws Exception {
        Phone phone = new Phone();
        Accounts.enrol(phone, server, "13800138012");
        UpdateTest.upgradeDialog(phone).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download is written here on the SD card, so its length shows the progress.
        File part = new File(Environment.getExternalStorageDirectory(), "35Haoyou/prm-2.apk");
        // Waits for a third so the link breaks with part of the file on the phone, but not all of
        // it.
        phone.waitUntil("a third of the file", 10000, () -> part.length() >= apk.length() / 3);
        phone.wifi(false);
        // Link and server both go before the length is read, so no bytes can arrive after it.
        server.stop();
        long cut = part.length();
        assertTrue("cut in the middle: " + cut, cut < apk.length());
        phone.waitUntil("the failure report", 10000,
                () -> phone.screen().contains(phone.app.getString(R.string.upgrade_failed)));
        // Server first, then Wi-Fi, so the app finds the server when it comes back online to log
        // in.
        server.start();
        phone.wifi(true);
        UpdateTest.installOffered(phone, apk);
        // Starting over serves the whole file plus at least the cut part. With cut 70000, that is
        // 270000 bytes or more instead of about 200000.
        assertTrue("resumed, not begun again", server.updateBytesServed() < apk.length() + cut);
    }
}
