package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.weldarix.osa.prm.activities.AboutActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.activities.RegisterActivity;
import com.weldarix.osa.prm.activities.UserSettingActivitiy;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.log.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import prmstub.PrmServer;

/**
 * Settings: About (hidden double taps toggle file logging and debug mode); Clear data asks, wipes
 * the account, settings and files, and leads back to enrolment.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsClearTest {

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
    public void aboutTogglesLoggingAndClearingTheDataLeadsBackToEnrolmentWithNoAccountLeft() {
        Phone phone = new Phone();
        UserSettingActivitiy settings = SettingsTest.settingsTab(phone, server);
        settings.findViewById(R.id.setting_about_button).performClick();
        AboutActivity about = phone.waitFor(AboutActivity.class, 2000);
        assertTrue(phone.screen(), phone.screen().contains("1.0"));
        // Double tap on the lower left turns file logging on. The need-log flag it sets is what
        // the last check later expects to be gone.
        doubleTap(about.findViewById(R.id.leftDown));
        assertEquals("日志开启成功", ShadowToast.getTextOfLatestToast());
        assertTrue(FileManager.hasNeedLogFlag());
        // The lower right double tap toggles debug mode, so the second one turns it off again.
        doubleTap(about.findViewById(R.id.rightDown));
        assertEquals("调试开启", ShadowToast.getTextOfLatestToast());
        doubleTap(about.findViewById(R.id.rightDown));
        assertEquals("调试关闭", ShadowToast.getTextOfLatestToast());
        // Back from About to the settings tab, whose activity the test still holds.
        phone.back();

        settings.findViewById(R.id.setting_clear_button).performClick();
        // The confirmation dialog shows the account's own number.
        assertTrue(phone.screen(), phone.screen().contains(SettingsTest.NUMBER));
        phone.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RegisterActivity register = phone.waitFor(RegisterActivity.class, 5000);
        // Clearing counts as done only once enrolment shows a fresh captcha.
        phone.waitUntil("a new captcha", 20000, () -> register.findViewById(R.id.enroll_verify_content_normal) != null
                && register.findViewById(R.id.enroll_verify_content_normal).isShown());
        // Each check reads a store the test filled earlier: the enrolled account, the autoboot
        // key, and the log flag set through About.
        assertFalse("no account", PrmService.getInstance().getAccountManager().loadAccountCache());
        assertFalse("no settings", phone.app.getSharedPreferences("35haoyou_setting", 0).contains("autoboot"));
        assertFalse("no files", FileManager.hasNeedLogFlag());
    }

    /** Two taps in a row (real time apart: the screen compares System.currentTimeMillis). */
    private static void doubleTap(View v) {
        for (int i = 0; i < 2; i++) {
            // Each tap is a down and an up at the same instant, sent straight to the view.
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }
}
