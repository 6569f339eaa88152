package com.weldarix.osa.prm;

import static org.junit.Assert.assertTrue;

import com.weldarix.osa.prm.activities.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import prmstub.PrmServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceShortTest {

    private final PrmServer server = new PrmServer(PrmServer.DEFAULT_PORT);
    private final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        VoiceSteps.setUp();
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aClipShorterThanEightTenthsOfASecondIsNotSent() {
        ChatActivity chat = VoiceSteps.openChatWithMyself(phone, server);
        VoiceSteps.hold(phone, chat, 100);
        phone.waitUntil("the tip", 5000, () -> "语音消息时间过短！".equals(ShadowToast.getTextOfLatestToast()));
        phone.run(3000);
        assertTrue(ChatTest.items().isEmpty());
    }
}
