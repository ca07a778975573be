/*
 * Wraps one MediaPlayer for the object's lifetime. play resets it and prepares the new source
 * asynchronously, and the prepared callback starts playback. stop and play both reset, so one
 * stream plays at a time; after release the player can't be used.
 */
package com.obnomex.helpers;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Streams audio from a URL with one MediaPlayer; playback starts as soon as it is prepared.
 */
public class AudioPlayer {

    private MediaPlayer mediaPlayer;
    /**
     * Set only by the prepared callback and cleared by play, stop and release, so resume never
     * starts a player that is still preparing.
     */
    private boolean prepared;

    public AudioPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
            }
        });
    }

    /**
     * Starts streaming the URL from the beginning, dropping whatever was played before.
     */
    public void play(String url) {
        prepared = false;
        // reset returns the player to idle, the only state in which a new data source may be set.
        mediaPlayer.reset();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(SparksUrls.route(url));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Continues after pause; before the stream is prepared there is nothing to continue.
     */
    public void resume() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    /**
     * Stops playback, or a stream still being prepared; play starts again from the beginning.
     */
    public void stop() {
        prepared = false;
        mediaPlayer.reset();
    }

    public void release() {
        prepared = false;
        mediaPlayer.release();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
