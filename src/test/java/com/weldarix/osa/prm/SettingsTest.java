package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.activities.UserSettingActivitiy;
import com.weldarix.osa.prm.controller.PrmService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import prmstub.PrmServer;

/** The settings tab: own number and portrait; the portrait after a reboot, when the app starts at boot. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The own number, shared by the settings, statistics and clear tests.
     */
    static final String NUMBER = "13800138000";
    private final PrmServer server = new PrmServer(PrmServer.DEFAULT_PORT);

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * With the SD card in (the app keeps its folder there, the camera writes there), enrols NUMBER,
     * waits until the app is logged in and opens the settings tab.
     */
    static UserSettingActivitiy settingsTab(Phone phone, PrmServer server) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The statistics test expects the traffic to count as Wi-Fi.
        phone.wifi(true);
        Accounts.enrol(phone, server, NUMBER);
        waitForLogin(phone);
        return openSettingsTab(phone);
    }

    static void waitForLogin(Phone phone) {
        // PrmService is null until the service starts, so it is checked first.
        phone.waitUntil("logged in", 30000,
                () -> PrmService.getInstance() != null && PrmService.getInstance().getSessionManager().canSendNetData());
        // Two more seconds for what the login sets off, before any screen is used.
        phone.run(2000);
    }

    static UserSettingActivitiy openSettingsTab(Phone phone) {
        // Throws ClassCastException unless the main screen is on top.
        MainActivity main = (MainActivity) phone.top();
        main.findViewById(R.id.radio_setting).performClick();
        // Lets the tab switch run before the current tab is read.
        phone.run(200);
        // The tabs are activities inside MainActivity, and after the click the current one is
        // settings.
        return (UserSettingActivitiy) main.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void aPhotoBecomesThePortraitOnTheServerAndOnScreenAlsoAfterAReboot() {
        Phone phone = new Phone();
        UserSettingActivitiy settings = settingsTab(phone, server);
        assertEquals(NUMBER, ((TextView) settings.findViewById(R.id.setting_content_phone_text)).getText().toString());

        settings.findViewById(R.id.setting_content_head_change).performClick();
        shadowOf(phone.alert()).clickOnItem(0); // take a photo
        phone.run(100);
        // phone.outside keeps the intents sent out of the app. The last one is the camera request.
        Intent camera = phone.outside.get(phone.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No data comes back: the camera writes its picture to the SD card.
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        phone.run(100);
        Intent crop = phone.outside.get(phone.outside.size() - 1);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop asks for a 96-pixel output, so the picture handed back is 96 x 96.
        assertEquals(96, crop.getIntExtra("outputX", 0));
        Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // The progress dialog must be up as soon as the cropped picture arrives, before the upload
        // ends.
        assertTrue("the progress dialog shows", ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        phone.waitUntil("the upload", 30000,
                () -> server.portrait(NUMBER) != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(settings.getString(R.string.setting_head_ok), ShadowToast.getTextOfLatestToast());
        // Kept to compare with what the app has stored after the reboot.
        byte[] uploaded = server.portrait(NUMBER);
        // A bitmap background means the new portrait is on screen.
        assertTrue(settings.findViewById(R.id.setting_content_head_default_line).getBackground() instanceof BitmapDrawable);

        phone.reboot();
        // The reboot leaves no activity running.
        assertNull("nothing on the screen", phone.top());
        waitForLogin(phone); // the service, started at boot, logs in
        phone.launch().waitFor(MainActivity.class, 10000);
        settings = openSettingsTab(phone);
        // The cached account must hold exactly the bytes uploaded before the reboot.
        assertTrue("stored", Arrays.equals(uploaded,
                PrmService.getInstance().getAccountManager().getAccountCache().getUserOrTrait()));
        assertTrue("shown", settings.findViewById(R.id.setting_content_head_default_line).getBackground()
                instanceof BitmapDrawable);
    }
}
