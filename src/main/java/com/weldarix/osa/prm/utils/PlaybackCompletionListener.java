/*
 * Cleans up a MediaWrap after playback ends. It resets the play state, releases the player, stops
 * the wave view's playback and calls setWaveState with true. It turns the speakerphone back on if
 * speakerWasOn is set, then restores the music stream to the saved volume. It reads MediaWrap's
 * package-visible fields directly.
 */
package com.weldarix.osa.prm.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    private MediaWrap media;

    PlaybackCompletionListener(MediaWrap media) {
        this.media = media;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
    	MediaWrap.resetPlayState(this.media);
    	this.media.releasePlayer();
        if (this.media.waveView != null) {
            this.media.waveView.stopPlayback();
            MediaWrap.setWaveState(this.media.waveView, true);
        }

        if (this.media.speakerWasOn && this.media.context != null) {
        	((AudioManager)this.media.context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
        }
        
        if (this.media.context != null) {
            AudioManager manager = (AudioManager) this.media.context.getSystemService(Context.AUDIO_SERVICE);
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, this.media.volume, 0);
        }
    }

}
