package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.R;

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
    public void aClipShorterThanEightTenthsOfASecondIsNotSentAndACancelledHoldEndsTheRecording() {
        ChatActivity chat = VoiceSteps.openChatWithMyself(phone, server);
        // 100 ms is below the 0.8 s minimum.
        VoiceSteps.hold(phone, chat, 100);
        phone.waitUntil("the tip", 5000, () -> "语音消息时间过短！".equals(ShadowToast.getTextOfLatestToast()));
        // Gives a clip time to be sent and come back, so an empty list means nothing was sent.
        phone.run(3000);
        assertTrue(ChatTest.items().isEmpty());

        // a parent view takes the touch over: the gesture is cancelled, and the recording ends
        VoiceSteps.hold(phone, chat, 2000, MotionEvent.ACTION_CANCEL);
        // Lets the recording stop after the cancel.
        phone.run(500);
        assertEquals("the voice bar is gone", View.GONE, chat.findViewById(R.id.chat_voice_button_bar).getVisibility());
    }
}
