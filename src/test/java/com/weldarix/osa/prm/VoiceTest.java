package com.weldarix.osa.prm;

import static com.weldarix.osa.prm.VoiceSteps.hold;
import static com.weldarix.osa.prm.ChatTest.items;
import static com.weldarix.osa.prm.VoiceSteps.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.widget.ListView;

import com.weldarix.osa.prm.activities.AmrBitRateActivity;
import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.controller.message.SentVoiceItem;
import com.weldarix.osa.prm.controller.message.VoiceMsgItem;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.utils.MediaWrap;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import prmstub.PrmServer;

/**
 * For each AMR quality, records a held clip to one's own number through the loopback PrmServer,
 * checks the file and its relayed copy, then plays the copy.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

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
    public void aHeldClipGoesOutAsAmrFramesOfTheChosenQualityAndComesBackPlayable() throws Exception {
        // 4.75 kbit/s: 13-byte frames of type 0, held 2 s; 12.2 kbit/s: 32-byte frames of type 7,
        // held 32 s, of which the recording keeps 30 s
        int[][] qualities = {{R.id.amrbitrate_0, 0, 13, 2000}, {R.id.amrbitrate_7, 7, 32, 32000}};
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates, so the end of the test can check that each
        // one was released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        phone.contacts.add("Me", ChatTest.ME);
        Accounts.enrol(phone, server, ChatTest.ME);
        for (int[] q : qualities) {
            SettingsTest.openSettingsTab(phone).findViewById(R.id.setting_amrbitrate_button).performClick();
            phone.waitFor(AmrBitRateActivity.class, 2000).findViewById(q[0]).performClick();
            phone.back();
            ChatActivity chat = VoiceSteps.openChatWithMyself(phone, server);
            // The sent item lands at index before and its relayed copy at before + 1.
            int before = items().size();
            long spoken = VoiceSteps.spoken;
            double held = hold(phone, chat, q[3]) / 1000.0;
            phone.waitUntil("the clip sent and relayed back", 30000, () -> items().size() == before + 2
                    && ((VoiceMsgItem) items().get(before + 1)).isReceivedOrLater());

            SentVoiceItem sent = (SentVoiceItem) items().get(before);
            assertEquals(MessageStatus.SendCompleted, sent.getSendState());
            byte[] clip = Files.readAllBytes(Paths.get(sent.getFilePath()));
            assertEquals("#!AMR\n", new String(clip, 0, 6, "US-ASCII"));
            assertEquals(0, (clip.length - 6) % q[2]);
            // Each frame header holds the frame type in bits 3-6 with the quality bit 0x04, so
            // type 7 gives 0x3C and type 0 gives 0x04.
            for (int at = 6; at < clip.length; at += q[2]) {
                assertEquals("frame header at " + at, q[1] << 3 | 0x04, clip[at] & 0xFF);
            }
            long frames = (clip.length - 6) / q[2];
            // A 20 ms AMR frame carries 160 samples at 8 kHz, so every sample spoken during the
            // hold must appear in the file.
            assertEquals("20 ms a frame of all that was spoken", VoiceSteps.spoken - spoken, frames * 160);
            // The recording stops at 30 s and 0.2 s allows for timing, so a 32 s hold allows at
            // most 1510 frames.
            assertTrue(frames * 0.020 + " s held " + held, frames * 0.020 <= Math.min(held, 30) + 0.2);
            VoiceMsgItem received = (VoiceMsgItem) items().get(before + 1);
            assertArrayEquals(clip, Files.readAllBytes(Paths.get(received.getFilePath())));

            ListView list = chat.findViewById(R.id.chatList);
            row(list, before + 1).findViewById(R.id.chat_list_received_voice_rl).performClick();
            assertTrue(MediaWrap.getInstance().isPlaying());
            phone.waitUntil("the end of the clip", 10000, () -> !MediaWrap.getInstance().isPlaying());
            chat.findViewById(R.id.chat_back).performClick();
            phone.waitFor(MainActivity.class, 2000);
        }
        // the clips and the sounds of sending and receiving, each let go once it is over
        assertEquals(6, players.size());
        for (MediaPlayer player : players) {
            // END is the state a MediaPlayer reaches after release().
            assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
        }
    }
}
