package com.weldarix.osa.prm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.weldarix.osa.prm.activities.StartupPage;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallGoesFromSplashToTheIntroSlides() {
        // A fresh phone has no account, so the splash must reach StartupPage within 5 s.
        new Phone().launch().waitFor(StartupPage.class, 5000);
    }
}
