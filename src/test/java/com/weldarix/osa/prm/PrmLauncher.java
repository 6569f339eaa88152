package com.weldarix.osa.prm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as a phone's launcher does and prints each screen it reaches.
 * Not part of the test suite: the README's start command runs it by name.
 * -Dprm.seconds sets how long the phone runs (clock time, default 20); -Dprm.log=true prints the
 * app's log too.
 */
@RunWith(RobolectricTestRunner.class)
public class PrmLauncher {

    @Test
    public void launch() {
        if (Boolean.getBoolean("prm.log")) {
            // The app's log goes to standard output along with the screens.
            ShadowLog.stream = System.out;
        }
        // The default is 20 s, that is 20000 ms of clock time.
        long millis = Long.getLong("prm.seconds", 20) * 1000;
        Phone phone = new Phone().launch();
        String last = null;
        for (long t = 0; t < millis; t += 500) {
            phone.run(500);
            String screen = phone.screen();
            // A line is printed only when the screen changes. The time is taken after the run, so
            // the first line says 0.5 s.
            if (!screen.equals(last)) {
                System.out.println("screen at " + (t + 500) / 1000.0 + " s: " + screen);
                last = screen;
            }
        }
    }
}
