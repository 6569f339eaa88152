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
 * Kept apart from UpdateTest, as the app's statics live as long as the JVM: the link breaks in
 * the middle of the download, and once the phone is back online the app goes on from there.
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Phone phone = new Phone();
        Accounts.enrol(phone, server, "13800138012");
        UpdateTest.upgradeDialog(phone).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File part = new File(Environment.getExternalStorageDirectory(), "35Haoyou/prm-2.apk");
        phone.waitUntil("a third of the file", 10000, () -> part.length() >= apk.length() / 3);
        server.stop();
        phone.wifi(false);
        long cut = part.length();
        assertTrue("cut in the middle: " + cut, cut < apk.length());
        phone.waitUntil("the failure report", 10000,
                () -> phone.screen().contains(phone.app.getString(R.string.upgrade_failed)));
        server.start();
        phone.wifi(true);
        UpdateTest.installOffered(phone, apk);
        assertTrue("resumed, not begun again", server.updateBytesServed() < apk.length() + cut);
    }
}
