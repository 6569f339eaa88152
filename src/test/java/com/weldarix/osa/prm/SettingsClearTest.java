package com.weldarix.osa.prm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.activities.RegisterActivity;
import com.weldarix.osa.prm.controller.PrmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prmstub.PrmServer;

/** Settings, clear data: asks, wipes the account and the settings, and leads back to enrolment. */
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
    public void clearingTheDataLeadsBackToEnrolmentWithNoAccountLeft() {
        Phone phone = new Phone();
        SettingsTest.settingsTab(phone, server).findViewById(R.id.setting_clear_button).performClick();
        assertTrue(phone.screen(), phone.screen().contains(SettingsTest.NUMBER));
        phone.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RegisterActivity register = phone.waitFor(RegisterActivity.class, 5000);
        phone.waitUntil("a new captcha", 20000, () -> register.findViewById(R.id.enroll_verify_content_normal) != null
                && register.findViewById(R.id.enroll_verify_content_normal).isShown());
        assertFalse("no account", PrmService.getInstance().getAccountManager().loadAccountCache());
        assertFalse("no settings", phone.app.getSharedPreferences("35haoyou_setting", 0).contains("autoboot"));
    }
}
