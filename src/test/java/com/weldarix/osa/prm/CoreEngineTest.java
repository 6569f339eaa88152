package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.weldarix.osa.prm.core.KeepAliveService;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.model.ConnectParams;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The core inside the started app, with no server: its engine runs, logged out. */
@RunWith(RobolectricTestRunner.class)
public class CoreEngineTest {

    private final Phone phone = new Phone();

    @Before
    public void launch() {
        phone.launch();
        // The engine comes up by itself after the launch. A context on it is the sign that it
        // runs, and the wait fails after 10 s of clock time.
        phone.waitUntil("the engine", 10000, () -> PrmEngine.getInstance().getContext() != null);
    }

    @Test
    public void theKeepAliveWakeupIsCancelledWhenTheScreenComesOn() {
        // what the engine asks for when the screen goes off (PrmEngine.setKeepAlive)
        phone.app.startService(new Intent(phone.app, KeepAliveService.class));
        // No clock time passes. The started service is delivered and schedules its alarm, but
        // nothing falls due, so the alarm is still there to be found.
        phone.step(0);
        assertNotNull(keepAliveAlarm());
        // what ScreenCheckReceiver does when the screen comes on (it registers once per JVM); no
        // step after it, since the harness fires the alarm when it falls due
        PrmEngine.getInstance().setKeepAlive(true);
        assertNull(keepAliveAlarm());
    }

    @Test
    public void aConfigThatNamesOnlyItsServersIsSerializedForTheCache() {
        ConnectParams config = new ConnectParams();
        config.setAddresses(new String[] {"127.0.0.1:18091"});
        // Only the addresses are given; every other part is null or empty.
        config.init(null, new ArrayList(), new ArrayList(), null);
        byte[] bytes = config.toBytes();
        assertNotNull(bytes);
        assertEquals("127.0.0.1:18091", new ResponsePacket(bytes).getStringAttribute((byte) 33));
    }

    /**
     * The first scheduled alarm whose PendingIntent names KeepAliveService, or null when none is
     * scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm keepAliveAlarm() {
        AlarmManager am = phone.app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (KeepAliveService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
