package com.weldarix.osa.prm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.controller.ChatManager;
import com.weldarix.osa.prm.controller.PrmService;

import prmstub.PrmServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String NUMBER = "13800138000";
    private final PrmServer server = new PrmServer(PrmServer.DEFAULT_PORT);

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ChatManager chats() {
        return PrmService.getInstance().getSessionManager();
    }

    @Test
    public void logsInAfterARestartAndReconnectsWhenTheNetworkComesBack() {
        Phone phone = new Phone();
        // The phone has Wi-Fi from the start, so the app sees a network for the enrolment and the
        // login.
        phone.wifi(true);
        Accounts.enrol(phone, server, NUMBER);
        // A 3 s keep-alive interval, so that the 150 s waits below see keep-alives well in time.
        server.keepAliveSeconds(3);
        phone.restart();
        phone.waitFor(MainActivity.class, 10000);
        assertFalse(PrmService.getInstance().getAccountManager().isImsiChanged()); // the same SIM
        phone.waitUntil("a keep-alive after the login", 150000, () -> server.keepAlives() > 0);
        assertTrue(chats().canSendNetData());

        phone.wifi(false);
        phone.run(30000); // the engine reports the loss after 10 s, the disconnect 15 s later
        assertTrue(chats().isDisconnected());
        // This is counted before the network returns, so only a keep-alive sent after the
        // reconnect ends the wait.
        int kept = server.keepAlives();
        phone.wifi(true);
        phone.waitUntil("a keep-alive after the network came back", 150000,
                () -> server.keepAlives() > kept && !chats().isDisconnected());
        assertTrue(chats().canSendNetData());
    }

    @Test
    public void aRefusedLoginIsReported() {
        server.refuseProofs(true);
        Phone phone = new Phone();
        Accounts.enrol(phone, server, NUMBER);
        // The exact toast text the app shows for a refused login. The wait fails if it does not
        // appear within 60 s of clock time.
        phone.waitUntil("the login failure", 60000, () -> "登录认证失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(chats().canSendNetData());
    }
}
