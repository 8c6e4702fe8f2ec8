/*
 * Plays one of the app's wake tunes. The constructor takes the tune index from the URI's trailing
 * id, and startSample plays that tune's intro once, then swaps in a looping player when the intro
 * completes. mPlayer holds whichever player is current, and stop releases it.
 */
package com.melmevo.android.alarm;

import java.io.IOException;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.melmevo.android.Log;
import com.melmevo.android.R;

/**
 * The app's built-in wake tunes. A tune's URI is {@link #CONTENT_URI} with its index in {@link #TITLES}
 * appended; it plays its intro once, then its loop over and over until stopped.
 */
public class ZeoMusic {
    private static final String TAG = "ZeoMusic";

    public static final String CONTENT_AUTHORITY = "com.melmevo.android.zeomusic";
    public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/tunes");

    /** Tune names by index; ZeoUploadRecord fixes indexes 0 to 4, and 4 is the default. */
    public static final String[] TITLES = { "Duo", "Forest", "Sunrise", "Meadow", "Daybreak", "Tempo" };

    /**
     * These arrays run parallel to TITLES: a tune's intro and loop share its index, so all three
     * arrays must keep the same order and length.
     */
    private static final int[] INTROS = { R.raw.wake_music_duo_intro, R.raw.wake_music_forest_intro,
            R.raw.wake_music_sunrise_intro, R.raw.wake_music_meadow_intro, R.raw.wake_music_daybreak_intro,
            R.raw.wake_music_tempo_intro };
    private static final int[] LOOPS = { R.raw.wake_music_duo_loop, R.raw.wake_music_forest_loop,
            R.raw.wake_music_sunrise_loop, R.raw.wake_music_meadow_loop, R.raw.wake_music_daybreak_loop,
            R.raw.wake_music_tempo_loop };

    private final Context mContext;
    private final int mIndex;
    private int mStreamType = AudioManager.STREAM_MUSIC;
    private MediaPlayer mPlayer;

    public ZeoMusic(Context context, Uri uri) {
        mContext = context;
        final int index = (int) ContentUris.parseId(uri);
        // An id outside 0 to TITLES.length - 1 falls back to 4; e.g. .../tunes/2 plays Sunrise,
        // while .../tunes/9 or a URI without an id (parseId gives -1) plays Daybreak.
        mIndex = index >= 0 && index < TITLES.length ? index : 4;
    }

    public void setStreamType(int streamType) {
        mStreamType = streamType;
    }

    /** Plays the intro, then repeats the loop. */
    public void startSample() {
        // Releases any player from an earlier call so two tunes never overlap.
        stop();
        mPlayer = play(INTROS[mIndex], false);
        if (mPlayer != null) {
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    // The finished intro is released and replaced; if the loop cannot start,
                    // mPlayer becomes null and playback stays silent.
                    mPlayer = play(LOOPS[mIndex], true);
                }
            });
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private MediaPlayer play(int rawId, boolean looping) {
        // An android.resource URI built from the package and the raw id, which setDataSource
        // resolves to the raw file.
        final Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(mContext.getPackageName()).appendPath(Integer.toString(rawId)).build();
        final MediaPlayer player = new MediaPlayer();
        try {
            // The stream type must be set before prepare, so a change made through setStreamType
            // reaches only players created afterwards.
            player.setAudioStreamType(mStreamType);
            player.setDataSource(mContext, uri);
            player.setLooping(looping);
            player.prepare();
            player.start();
            return player;
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + TITLES[mIndex], e);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot play " + TITLES[mIndex], e);
        }
        // On any failure the half-set-up player is released, and null tells the caller nothing is
        // playing.
        player.release();
        return null;
    }
}
