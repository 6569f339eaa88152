package com.weldarix.osa.prm;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.activities.RegisterActivity;
import com.weldarix.osa.prm.activities.StartupPage;
import com.weldarix.osa.prm.core.PrmEngine;

import prmstub.PrmServer;

/** Test steps that set up an account the way a user does it. */
public final class Accounts {

    /**
     * Holds only static steps and is never instantiated.
     */
    private Accounts() {
    }

    /**
     * From the app's start: the intro slides, the captcha form with the number, the captcha code
     * and the agree box, then the SMS the server sent; returns once the app shows MainActivity.
     */
    static void enrol(Phone phone, PrmServer server, String number) {
        // Waits on the server are long in clock time: the app's HTTP queue moves once per
        // real-time second of its worker thread, while the phone's clock runs about ten times faster.
        RegisterActivity register = toRegister(phone);
        // The form must be shown, not just present in the layout, before it is filled.
        phone.waitUntil("the captcha form", 60000,
                () -> register.findViewById(R.id.enroll_verify_content_normal) != null
                        && register.findViewById(R.id.enroll_verify_content_normal).isShown());
        ((EditText) register.findViewById(R.id.enroll_phone_normal)).setText(number);
        ((EditText) register.findViewById(R.id.enroll_verify_content_normal)).setText(server.lastCaptcha());
        ((CheckBox) register.findViewById(R.id.enroll_checkbox_normal)).setChecked(true);
        Button button = register.findViewById(R.id.enroll_enrollbutton_normal);
        // Fails here, not later at the SMS wait, when the filled form has not enabled the button.
        assertTrue("the register button is enabled", button.isEnabled());
        button.performClick();
        smsArrives(phone, server, number);
        phone.waitFor(MainActivity.class, 60000);
    }

    /** Launches the app and taps through the intro slides; returns the register screen. */
    static RegisterActivity toRegister(Phone phone) {
        phone.launch();
        StartupPage intro = phone.waitFor(StartupPage.class, 10000);
        // Taps next until the intro is no longer on top; each run lets the next slide come up.
        while (phone.top() == intro) {
            intro.findViewById(R.id.swtichbutton).performClick();
            phone.run(100);
        }
        return phone.waitFor(RegisterActivity.class, 5000);
    }

    /** The SMS the server sent to the number arrives, once the app watches for it (PrmEngine.markActive). */
    static void smsArrives(Phone phone, PrmServer server, String number) {
        phone.waitUntil("the SMS to " + number, 60000,
                () -> server.lastSmsCode(number) != null && PrmEngine.getInstance().getStatus() == 1);
        // The code is read back from the server, so the text carries whatever code it issued.
        phone.receiveSms("10657", "PRM验证码：" + server.lastSmsCode(number));
    }
}
