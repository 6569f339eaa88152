package com.weldarix.osa.prm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.activities.ContactDetailActivity;
import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.controller.PrmService;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import prmstub.PrmServer;

/**
 * Steps of the voice tests, which chat with the user's own number: what is sent comes back from
 * the server as from a peer. Each test has a class (and a process) of its own, as the app's
 * singletons last as long as the process.
 */
final class VoiceSteps {

    /** Samples the microphone has handed out so far. */
    static long spoken;

    private VoiceSteps() {
    }

    /**
     * An SD card, a microphone that hears a 440 Hz tone, 8000 samples per clock second from the
     * first read of each recording, and a player that knows any clip as 3 s long.
     */
    static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> microphones = new HashMap<>();
        // One source per AudioRecord, kept in the map, so its start time and first count hold for
        // the whole recording.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            // Both are taken when the recording first reads, so the pacing counts from there.
            private final long start = SystemClock.uptimeMillis(), first = spoken;

            @Override
            public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
                // At 8000 samples a second, elapsed ms × 8 is what may have gone out. After 100 ms
                // that is 800 samples, so a read of 160 more waits until 120 ms.
                while ((SystemClock.uptimeMillis() - start) * 8 < spoken - first + size) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // Interrupted: nothing is written and 0 samples are reported.
                        return 0;
                    }
                }
                for (int i = 0; i < size; i++, spoken++) {
                    // The phase follows the global count, so the tone runs on unbroken across
                    // reads. An amplitude of 8000 stays within a short.
                    pcm[offset + i] = (short) (8000 * Math.sin(spoken * 2 * Math.PI * 440 / 8000));
                }
                return size;
            }
        }));
        // The player takes every clip as 3000 ms long, whatever its file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Enrols with the own number in the address book unless done, then the contact, "text". */
    static ChatActivity openChatWithMyself(Phone phone, PrmServer server) {
        // A second call in the same test reuses the account already enrolled.
        if (!(phone.top() instanceof MainActivity)) {
            phone.contacts.add("Me", ChatTest.ME);
            Accounts.enrol(phone, server, ChatTest.ME);
        }
        MainActivity main = (MainActivity) phone.top();
        // myCuid needs the own number's buddy entry, so this waits until it exists.
        phone.waitUntil("my own number among the contacts", 30000,
                () -> PrmService.getInstance().getBuddyManager().findByTel(ChatTest.ME) != null);
        // Opens the contact's detail directly by cuid instead of through the list.
        main.startActivity(new Intent(main, ContactDetailActivity.class).putExtra("cuid", myCuid()));
        phone.waitFor(ContactDetailActivity.class, 5000).findViewById(R.id.contactdetail_btn_text).performClick();
        return phone.waitFor(ChatActivity.class, 5000);
    }

    /** Holds the talk button for about the given clock time, then lets go; returns the time held. */
    static long hold(Phone phone, ChatActivity chat, long millis) {
        return hold(phone, chat, millis, MotionEvent.ACTION_UP);
    }

    /** As {@link #hold(Phone, ChatActivity, long)}, with the gesture ending in the given action. */
    static long hold(Phone phone, ChatActivity chat, long millis, int end) {
        View talk = chat.findViewById(R.id.chat_voice_button);
        long down = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the clock while the button is held. The real time held is returned, as it can
        // differ from millis.
        phone.run(millis);
        long up = SystemClock.uptimeMillis();
        // Both events share the down time, and the end event carries the time of release.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, up, end, 10, 10, 0));
        return up - down;
    }

    /**
     * The row the list shows for the item at the given position, once the screen has been drawn
     * as a display draws it (Robolectric draws nothing by itself; a wave learns its pace there).
     */
    static View row(ListView list, int position) {
        View screen = list.getRootView();
        // The screen must be laid out, as createBitmap throws on a zero width or height.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // The child index counts from the first visible row, so a row scrolled out of view gives
        // null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static short myCuid() {
        return PrmService.getInstance().getBuddyManager().findByTel(ChatTest.ME).getCuid();
    }
}
