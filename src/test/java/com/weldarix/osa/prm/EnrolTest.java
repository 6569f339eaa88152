package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.activities.RegisterActivity;

import prmstub.PrmServer;

@RunWith(RobolectricTestRunner.class)
public class EnrolTest {

    /**
     * Each test starts its own stub server and stops it afterwards, so no captcha, SMS code or
     * setting carries over from one test to the next.
     */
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
    public void enrolsThroughTheRegisterScreenAndTheNextStartGoesToTheMainScreen() {
        Phone phone = new Phone();
        Accounts.enrol(phone, server, "13800138000");
        // Files and databases outlive the restart, so the enrolment stays and the next start must
        // reach MainActivity within 10 s of clock time.
        phone.restart().waitFor(MainActivity.class, 10000);
    }

    @Test
    public void aWrongCaptchaGetsANewOneThatThenLeadsToTheSms() {
        Phone phone = new Phone();
        RegisterActivity register = Accounts.toRegister(phone);
        String captcha = enrolWithAWrongCaptcha(phone, register);
        EditText code = register.findViewById(R.id.enroll_verify_content_normal);
        // A wrong code must make the server issue a new captcha, and the app must clear the field
        // for it.
        assertNotEquals(captcha, server.lastCaptcha());
        assertEquals("the code field is cleared", "", code.getText().toString());
        // The wrong-captcha dialog is confirmed before the new code is entered.
        phone.alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        code.setText(server.lastCaptcha());
        register.findViewById(R.id.enroll_enrollbutton_normal).performClick();
        // Waits until the server has sent an SMS code for the number entered in the form.
        phone.waitUntil("the SMS", 60000, () -> server.lastSmsCode("13800138001") != null);
    }

    @Test
    public void aScreenRecreatedAfterAWrongCaptchaShowsTheCaptchaFormAgain() {
        Phone phone = new Phone();
        RegisterActivity register = Accounts.toRegister(phone);
        enrolWithAWrongCaptcha(phone, register);
        register.recreate(); // the phone is turned
        // Half a second of clock time lets the new instance come up and restore its state before
        // it is inspected.
        phone.run(500);
        RegisterActivity turned = (RegisterActivity) phone.top();
        // Recreation must give a new instance, or the checks below would look at the old screen.
        assertNotSame(register, turned);
        assertTrue(phone.screen(), turned.findViewById(R.id.enroll_verify_normal).isShown());
        assertTrue(phone.screen(), phone.screen().contains(register.getString(R.string.verifyimagefailed)));
    }

    /** Fills the captcha form with a wrong code and enrols, up to the dialog; returns the captcha shown. */
    private String enrolWithAWrongCaptcha(Phone phone, RegisterActivity register) {
        phone.waitUntil("the captcha form", 60000, () -> register.findViewById(R.id.enroll_verify_normal) != null
                && register.findViewById(R.id.enroll_verify_normal).isShown());
        // The code entered below is anything but this captcha: "0000", or "1111" when the captcha
        // is itself "0000".
        String captcha = server.lastCaptcha();
        ((EditText) register.findViewById(R.id.enroll_phone_normal)).setText("13800138001");
        ((EditText) register.findViewById(R.id.enroll_verify_content_normal)).setText(captcha.equals("0000") ? "1111" : "0000");
        ((CheckBox) register.findViewById(R.id.enroll_checkbox_normal)).setChecked(true);
        register.findViewById(R.id.enroll_enrollbutton_normal).performClick();
        // Both must hold: an alert is showing and the failure text is on screen.
        phone.waitUntil("the wrong-captcha dialog", 60000, () -> phone.alert() != null
                && phone.screen().contains(register.getString(R.string.verifyimagefailed)));
        return captcha;
    }

    @Test
    public void theQuickFormEnrolsWithTheNumberAndTheSms() {
        // This is set before the phone starts, so the register screen gets the quick form instead
        // of the captcha form.
        server.offerQuickEnrolment(true);
        Phone phone = new Phone();
        RegisterActivity register = Accounts.toRegister(phone);
        phone.waitUntil("the quick form", 60000, () -> register.findViewById(R.id.enroll_phone_quick) != null
                && register.findViewById(R.id.enroll_phone_quick).isShown());
        ((EditText) register.findViewById(R.id.enroll_phone_quick)).setText("13900139000");
        ((CheckBox) register.findViewById(R.id.enroll_checkbox_quick)).setChecked(true);
        register.findViewById(R.id.enroll_enrollbutton_quick).performClick();
        // The server's code for this number arrives as an SMS, which completes the enrolment.
        Accounts.smsArrives(phone, server, "13900139000");
        phone.waitFor(MainActivity.class, 60000);
    }
}
