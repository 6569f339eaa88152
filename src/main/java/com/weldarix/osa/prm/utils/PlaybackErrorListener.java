/*
 * Cleans up a MediaWrap after a playback error. It logs the error, resets the play state, stops
 * any wave view and restores the music stream to the saved volume. Unlike the completion listener,
 * it neither releases the player nor touches the speakerphone.
 */
package com.weldarix.osa.prm.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.weldarix.osa.prm.core.log.Logger;

final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    private MediaWrap media;

    PlaybackErrorListener(MediaWrap media) {
        this.media = media;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logError("MediaWrap.playRecord.onError");
        MediaWrap.resetPlayState(this.media);
        if (this.media.waveView != null) {
            this.media.waveView.stopPlayback();
            MediaWrap.setWaveState(this.media.waveView, true);
        }
        if (this.media.context != null) {
            AudioManager manager = (AudioManager) this.media.context.getSystemService(Context.AUDIO_SERVICE);
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, this.media.volume, 0);
        }
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call the
        // OnCompletionListener if one is set.
        return false;
    }

}
