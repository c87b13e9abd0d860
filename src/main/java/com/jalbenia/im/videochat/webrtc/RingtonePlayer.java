/*
 * Plays a single ring sound through one MediaPlayer. One constructor takes a raw resource, the
 * ringback of an outgoing call. The other takes the phone's ringtone for an incoming call. play()
 * starts the sound once or looping. stop() stops the player and releases it for good, so a new
 * instance is needed to ring again.
 */
package com.jalbenia.im.videochat.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a ring: the ringback tone of an outgoing call (a raw resource) or the phone's ringtone for
 * an incoming one.
 */
public class RingtonePlayer {

    private static final String TAG = "RingtonePlayer";

    /**
     * Null when the sound could not be prepared or after stop(). In that case play() does nothing.
     */
    private MediaPlayer mediaPlayer;

    public RingtonePlayer(Context context, int resource) {
        mediaPlayer = MediaPlayer.create(context, resource);
    }

    /**
     * The phone's ringtone, else its notification sound; silent when neither is set.
     */
    public RingtonePlayer(Context context) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        if (uri == null) {
            // Without a ringtone set, the default notification sound is tried before giving up
            // silently.
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (uri == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, uri);
            // The stream type is set before prepare(), so the sound plays on the ring stream and
            // follows the ring volume.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "ringtone not playable: " + e.getMessage());
            // A player that failed to load is released and dropped, so play() becomes a no-op
            // instead of throwing.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void play(boolean looping) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setLooping(looping);
        mediaPlayer.start();
    }

    public synchronized void stop() {
        if (mediaPlayer != null) {
            try {
                // If the player's state does not allow stop(), the exception is only logged, and
                // release still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop: " + e.getMessage());
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
