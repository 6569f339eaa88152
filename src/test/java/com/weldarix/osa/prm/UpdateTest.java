package com.weldarix.osa.prm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import com.weldarix.osa.prm.activities.R;

import prmstub.PrmServer;

/** The server offers version 2 (the app is 1): the app downloads it and offers it to install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private File apk;
    private PrmServer server;

    @Before
    public void offerVersion2() throws Exception {
        apk = tmp.newFile("prm-2.apk");
        server = offer(apk);
    }

    /** Starts the server offering the given file, 200000 random bytes, as version 2. */
    static PrmServer offer(File apk) throws Exception {
        // A fixed seed gives the same bytes on every run.
        byte[] bytes = new byte[200_000];
        new Random(2).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        PrmServer server = new PrmServer(PrmServer.DEFAULT_PORT, apk, 2);
        server.start();
        // The download goes to the SD card, which must be mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return server;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadsTheOfferedUpdateAndOffersToInstallIt() throws Exception {
        Phone phone = new Phone();
        Accounts.enrol(phone, server, "13800138011");
        AlertDialog offer = upgradeDialog(phone);
        // 200000 bytes in KB: 200000 / 1024 = 195.3125, shown as 195.31KB.
        assertTrue(phone.screen(), phone.screen().contains("195.31KB") && phone.screen().contains("PRM 2"));
        assertTrue("an optional update can be cancelled",
                offer.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        installOffered(phone, apk);
    }

    /** The upgrade dialog, shown 15 s after the login. */
    static AlertDialog upgradeDialog(Phone phone) {
        // 60 s covers the login plus the 15 s delay after it.
        phone.waitUntil("the upgrade dialog", 60000, () -> phone.alert() != null
                && phone.screen().contains(phone.app.getString(R.string.upgrade_title)));
        return phone.alert();
    }

    /**
     * The download ends with the notification at 100% and the result dialog, whose OK hands the
     * file to the installer; the file is the server's.
     */
    static void installOffered(Phone phone, File apk) throws Exception {
        // The whole 200000-byte download must finish within this wait.
        phone.waitUntil("the download result", 120000, () -> phone.alert() != null
                && phone.screen().contains(phone.app.getString(R.string.upgrade_succeed)));
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(101);
        assertNotNull("the download notification", n);
        // The notification's content is remote views, so they are inflated to read the percentage
        // text.
        TextView percent = n.contentView.apply(phone.app, new FrameLayout(phone.app))
                .findViewById(R.id.download_notificationPercent);
        assertEquals("100%", percent.getText().toString());
        phone.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the install intent go out.
        phone.run(100);

        // The last intent sent out of the app is the install request.
        Intent install = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file handed to the installer must match the server's byte for byte, so a truncated
        // or doubled download fails here.
        assertArrayEquals(Files.readAllBytes(apk.toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
