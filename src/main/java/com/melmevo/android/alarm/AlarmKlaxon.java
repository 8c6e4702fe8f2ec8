/*
 * Runs while an alarm rings. Each start command that carries an Alarm extra stops whatever was
 * playing, starts sound and vibration for that alarm and schedules mTimeout after alarm.timeout
 * minutes. The timeout broadcasts alarm_timeout with the alarm and stops the service. stop()
 * releases every resource and the pending timeout, and runs again in onDestroy, so a stopService
 * from the alert screen silences everything.
 */
package com.melmevo.android.alarm;

import java.io.IOException;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import com.melmevo.android.Log;
import com.melmevo.android.R;

/**
 * Plays the ringing alarm's sound (a built-in tune, a ringtone, or the fallback ring when that fails;
 * nothing for a silent alarm), vibrates when asked, and after the alarm's timeout stops and sends
 * "alarm_timeout".
 */
public class AlarmKlaxon extends Service {
    private static final String TAG = AlarmKlaxon.class.getSimpleName();
    /**
     * Off 500 ms, then on 500 ms, repeated from index 0 by vibrate(pattern, 0).
     */
    private static final long[] VIBRATE_PATTERN = { 500, 500 };

    /**
     * Created with the service on the main thread, so mTimeout runs there too.
     */
    private final Handler mHandler = new Handler();
    private ZeoMusic mZeoMusic;
    private MediaPlayer mPlayer;
    private Vibrator mVibrator;
    private Alarm mAlarm;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            Intent timeout = new Intent("alarm_timeout");
            timeout.putExtra(Alarms.EXTRA_ALARM, mAlarm);
            // The timeout is passed in minutes.
            timeout.putExtra("extra_timeout_minutes", mAlarm.timeout);
            sendBroadcast(timeout);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; with no alarm to play, the service stops.
        Alarm alarm = intent == null ? null : (Alarm) intent.getParcelableExtra(Alarms.EXTRA_ALARM);
        if (alarm == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Stopping first means a second alarm replaces the first one's sound and timer rather than
        // adding to them.
        stop();
        mAlarm = alarm;
        play(alarm);
        // timeout is in minutes, so 10 gives 600000 ms.
        mHandler.postDelayed(mTimeout, alarm.timeout * 60000L);
        return START_STICKY;
    }

    private void play(Alarm alarm) {
        // Vibration starts before any sound, so it runs even for a silent alarm or a ringtone that
        // fails.
        if (alarm.vibrate) {
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(VIBRATE_PATTERN, 0);
        }
        if (alarm.audio == null) {
            Log.v(TAG, "Silent alarm");
            return;
        }
        // URIs under ZeoMusic's authority are handed to ZeoMusic instead of MediaPlayer.
        if (ZeoMusic.CONTENT_AUTHORITY.equals(alarm.audio.getAuthority())) {
            mZeoMusic = new ZeoMusic(this, alarm.audio);
            mZeoMusic.setStreamType(AudioManager.STREAM_ALARM);
            mZeoMusic.startSample();
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            start(alarm.audio);
        } catch (Exception e) {
            Log.w(TAG, "Cannot play " + alarm.audio + ", using the fallback ring", e);
            // reset returns the player to its idle state, so a new data source can be set after
            // the failure.
            mPlayer.reset();
            try {
                start(null);
            } catch (Exception fallback) {
                Log.e(TAG, "Cannot play the fallback ring", fallback);
            }
        }
    }

    /** Plays the ringtone, or the fallback ring for null, looping on the alarm stream. */
    private void start(Uri ringtone) throws IOException {
        if (ringtone == null) {
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.fallbackring);
            // The offset and length pick out the resource inside the file the descriptor opens.
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else {
            mPlayer.setDataSource(this, ringtone);
        }
        mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mPlayer.setLooping(true);
        // prepare blocks until the player is ready; a failure throws, and play() catches it.
        mPlayer.prepare();
        mPlayer.start();
    }

    private void stop() {
        // Removing the callback keeps an earlier alarm's timeout from closing a newer one.
        mHandler.removeCallbacks(mTimeout);
        if (mZeoMusic != null) {
            mZeoMusic.stop();
            mZeoMusic = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
