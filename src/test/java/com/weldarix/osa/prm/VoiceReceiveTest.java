package com.weldarix.osa.prm;

import static com.weldarix.osa.prm.VoiceSteps.hold;
import static com.weldarix.osa.prm.ChatTest.items;
import static com.weldarix.osa.prm.VoiceSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.amr.AMRNBEncDec;
import com.weldarix.osa.prm.controller.message.ReceiveState;
import com.weldarix.osa.prm.controller.message.VoiceMsgItem;
import com.weldarix.osa.prm.utils.MediaWrap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import prmstub.PrmServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceReceiveTest {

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
    public void aReceivedClipDecodesBackToThePcmSpokenAndIsReadReportedWhenPlayed() throws Exception {
        ChatActivity chat = VoiceSteps.openChatWithMyself(phone, server);
        // Holds for 1.5 s. The clip sent to the own number comes back as a received one.
        hold(phone, chat, 1500);
        ListView list = chat.findViewById(R.id.chatList);
        // Two items: the sent clip and the one coming back.
        phone.waitUntil("the clip announced", 30000, () -> items().size() == 2);
        // Waits until the clip's file is fetched, not just announced, before reading it.
        phone.waitUntil("the clip fetched", 30000, () -> ((VoiceMsgItem) items().get(1)).isReceivedOrLater());
        VoiceMsgItem received = (VoiceMsgItem) items().get(1);
        // spoken counts every sample the microphone handed out. This is the only recording so far,
        // so it is this clip's length.
        long samples = VoiceSteps.spoken;
        AMRNBEncDec codec = new AMRNBEncDec();
        int decoder = codec.Decoder_Interface_init();
        short[] pcm = codec.amr_to_pcm(decoder, Files.readAllBytes(Paths.get(received.getFilePath())), 20, 160, 0);
        codec.Decoder_Interface_exit(decoder);
        // Decoding must give back exactly the samples spoken. For example, 12000 samples decode to
        // 12000 and make 75 wave peaks.
        assertEquals(samples, pcm.length);
        // the wave has a peak per 160 samples; the length shows beside it
        assertEquals(samples / 160, received.getWaveData().length);
        View row = row(list, 1);
        // 8000 samples a second: 12000 samples show as 1.5".
        assertEquals(String.format("%.1f\"", samples / 8000.0), ((TextView) row.findViewById(R.id.voice_dur)).getText().toString());

        // Playing the received clip also marks it read.
        row.findViewById(R.id.chat_list_received_voice_rl).performClick();
        assertTrue(MediaWrap.getInstance().isPlaying());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.chat_unread_flag).getVisibility());
        // The read report goes to the server, and ReadAndSent follows once it is acknowledged.
        phone.waitUntil("the read report acknowledged", 30000, () -> received.getReceiveState() == ReceiveState.ReadAndSent);
        // The player takes every clip as 3 s long, so 10 s is ample.
        phone.waitUntil("the end of the clip", 10000, () -> !MediaWrap.getInstance().isPlaying());

        // at the ear, from the clip's menu; the music volume stays as it was
        AudioManager audio = chat.getSystemService(AudioManager.class);
        // A known music volume to check against after ear playback.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        row(list, 1).findViewById(R.id.chat_list_received_voice_rl).performLongClick();
        chat.onContextItemSelected(new RoboMenuItem(0)); // 耳边播放
        assertTrue(MediaWrap.getInstance().isPlaying());
        phone.waitUntil("the end of the clip", 10000, () -> !MediaWrap.getInstance().isPlaying());
        // Ear playback must leave the music volume and the normal audio mode as they were.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // a clip the player cannot open, then another: the player of the failed one is let go
        List<MediaPlayer> players = new ArrayList<>();
        // Registered just before the failing click, so the first player recorded is the one that
        // fails.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Opening the received clip's file now throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(received.getFilePath()), new IOException("unreadable"));
        row(list, 1).findViewById(R.id.chat_list_received_voice_rl).performClick();
        assertFalse(MediaWrap.getInstance().isPlaying());
        row(list, 0).findViewById(R.id.chat_sent_voice_content).performClick();
        assertTrue(MediaWrap.getInstance().isPlaying());
        // END means the failed player was released before the next one played.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getState());
    }
}
