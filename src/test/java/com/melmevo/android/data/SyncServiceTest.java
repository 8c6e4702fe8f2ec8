/*
 * Robolectric tests of SyncService: uploading finished nights to a local WebService and
 * downloading them back, scheduling the daily download alarm, and keeping the stored credentials
 * obscured. Each test starts the server with a known account, stores credentials in obscured
 * preferences and inserts rows through the provider. It then runs the service synchronously
 * through sync, which records the start request and has Robolectric handle that intent on the test
 * thread. Results are read from the server's per-account night list, the provider's tables and the
 * default preferences, where last_download_time reads as -1 until a download succeeds.
 */
package com.melmevo.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.melmevo.android.HttpClientTestRunner;
import com.melmevo.android.TestUtil;
import com.melmevo.android.upload.ZeoUploadRecord;
import com.melmevo.android.utility.ObscuredSharedPreferences;
import com.melmevo.peers.WebService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(HttpClientTestRunner.class)
public class SyncServiceTest {
    private static final String EMAIL = "sleeper@example.com";
    private static final String PASSWORD = "s3cret-pass";
    private static final long START = 1700000000000L;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private final WebService mServer = new WebService();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        mServer.createAccount(EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * commit writes synchronously, so the service started next reads the new email and password.
     */
    private void storeAccount(String password) {
        new ObscuredSharedPreferences(mApp, PreferenceManager.getDefaultSharedPreferences(mApp)).edit()
                .putString("email", EMAIL).putString("password", password).commit();
    }

    /** A finished night recorded by a headband, as the headband link stores it. */
    private Uri insertNight() {
        // The night refers to a headband row, so one is created first and its id is taken from the
        // returned URI.
        ContentValues headband = new ContentValues();
        headband.put("bluetooth_address", "4C:98:EF:00:00:01");
        headband.put("serial", "12G0090001A");
        long headbandId = ContentUris.parseId(mResolver.insert(ZeoContract.Headband.CONTENT_URI, headband));
        ContentValues night = new ContentValues();
        night.put("headband_id", headbandId);
        night.put("start_of_night", START);
        night.put("end_of_night", START + 480 * 60000L);
        night.put("timezone", "Europe/Paris");
        // uploaded_on -1 marks the night as not yet uploaded; the no-account test expects it to
        // stay -1.
        night.put("uploaded_on", -1L);
        night.put("end_reason", ZeoContract.SleepRecord.END_REASON_COMPLETE);
        night.put("zq_score", 91);
        night.put("total_z", 900);
        night.put("time_in_deep", 120);
        night.put("time_to_z", 30);
        // 960 base stages cycling 1 to 4 every 40 entries: entries 0-39 are 1, 40-79 are 2,
        // 120-159 are 4, and entry 160 starts again at 1.
        byte[] base = new byte[960];
        for (int i = 0; i < base.length; i++) {
            base[i] = (byte) (1 + (i / 40) % 4);
        }
        night.put("base_hypnogram", base);
        night.put("base_hypnogram_count", base.length);
        return mResolver.insert(ZeoContract.SleepRecord.CONTENT_URI, night);
    }

    private void sync(String action) {
        Intent intent = new Intent(mApp, SyncService.class);
        intent.setAction(action);
        // Robolectric only records the start request; the recorded intent is then handled by a
        // built IntentService, so the sync has finished when this method returns.
        mApp.startService(intent);
        Intent started = TestUtil.nextStartedService(mApp, SyncService.class, null);
        Robolectric.buildIntentService(SyncService.class, started).create().handleIntent();
    }

    private int localNights() {
        Cursor c = mResolver.query(ZeoContract.SleepRecord.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void finishedNightIsUploadedOnce() {
        storeAccount(PASSWORD);
        insertNight();
        sync(SyncService.ACTION_SYNC_UPLOAD);
        List<WebService.Night> nights = mServer.nights(EMAIL);
        assertEquals(1, nights.size());
        // The server gets the start in seconds, shifted to the night's Europe/Paris local time:
        // START plus one hour is 1700003600000 ms, which is 1700003600 s.
        assertEquals((START + 3600000L) / 1000, nights.get(0).startOfNight);
        assertEquals(91, nights.get(0).zq);

        sync(SyncService.ACTION_SYNC_UPLOAD);
        // After a second upload the server's first night is still the same object, so the uploaded
        // night was not sent again to replace it.
        assertSame(nights.get(0), mServer.nights(EMAIL).get(0));
    }

    @Test
    public void emptyStoreDownloadsTheAccountsNights() {
        storeAccount(PASSWORD);
        insertNight();
        sync(null); // upload, then download: the night is not stored twice
        assertEquals(1, localNights());
        // Deleting through the SleepEvent URI also empties the SleepRecord query, as the next
        // assertion checks, leaving an empty store for the download.
        mResolver.delete(ZeoContract.SleepEvent.CONTENT_URI, null, null);
        assertEquals(0, localNights());

        sync(SyncService.ACTION_SYNC_DOWNLOAD);
        Cursor c = mResolver.query(ZeoContract.SleepRecord.CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals(91, c.getInt(c.getColumnIndexOrThrow("zq_score")));
        assertEquals((START + 3600000L) / 1000, c.getLong(c.getColumnIndexOrThrow("start_of_night_melmevo")));
        // The downloaded row carries the shifted start in both columns: milliseconds in
        // start_of_night and seconds in start_of_night_melmevo.
        assertEquals(START + 3600000L, c.getLong(c.getColumnIndexOrThrow("start_of_night")));
        assertEquals(960, c.getBlob(c.getColumnIndexOrThrow("base_hypnogram")).length);
        // The downloaded night also has a 96-entry display hypnogram, one entry for each ten of
        // the 960 base entries.
        assertEquals(96, c.getBlob(c.getColumnIndexOrThrow("display_hypnogram")).length);
        c.close();
        assertNotEquals(-1, PreferenceManager.getDefaultSharedPreferences(mApp).getLong("last_download_time", -1));
    }

    @Test
    public void scheduledDownloadRunsAtFiveAndArmsTheNext() {
        storeAccount(PASSWORD);
        SyncService.scheduleDownloadSync(mApp);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // The alarm must fall at 05:00 local time, later than now and at most a day ahead, which
        // makes it the next 05:00.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 24 * 3600000L);

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The scheduled list is cleared before the fired intent runs, so any alarm found
        // afterwards was set by this run.
        alarms.getScheduledAlarms().clear();
        Robolectric.buildIntentService(SyncService.class, fired).create().handleIntent();
        assertNotEquals(-1, PreferenceManager.getDefaultSharedPreferences(mApp).getLong("last_download_time", -1));
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void noStoredAccountSyncsNothing() {
        insertNight();
        // Nothing was stored in preferences, so there are no credentials; the night keeps
        // uploaded_on -1 and the setUp account's list on the server stays empty.
        assertFalse(SyncService.hasCredentials(mApp));
        sync(null);
        assertEquals(0, mServer.nights(EMAIL).size());
        Cursor c = mResolver.query(ZeoContract.SleepRecord.CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(-1, c.getLong(c.getColumnIndexOrThrow("uploaded_on")));
        c.close();
    }

    @Test
    public void wrongStoredPasswordSyncsNothing() {
        storeAccount("wrong");
        Uri night = insertNight();
        sync(SyncService.ACTION_SYNC_UPLOAD);
        // A rejected password leaves the night marked as not uploaded, and the later sync with the
        // right password sends it.
        assertFalse(ZeoContract.SleepRecord.wasUploaded(mResolver, night));

        storeAccount(PASSWORD);
        sync(SyncService.ACTION_SYNC_UPLOAD);
        assertEquals(1, mServer.nights(EMAIL).size());
        mResolver.delete(ZeoContract.SleepEvent.CONTENT_URI, null, null);

        storeAccount("wrong");
        sync(SyncService.ACTION_SYNC_DOWNLOAD);
        // A download with the wrong password neither restores the night nor records a download
        // time.
        assertEquals(0, localNights());
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(mApp).getLong("last_download_time", -1));
    }

    @Test
    public void recordOfAMissingNightStillSerializes() throws Exception {
        // Builds the upload record for id 404 while the store holds no rows; the test passes if
        // finalizing it throws nothing.
        new ZeoUploadRecord(mApp, 404).finalizeRecord();
    }

    @Test
    public void storedPasswordIsNotPlainText() throws Exception {
        storeAccount(PASSWORD);
        assertTrue(SyncService.hasCredentials(mApp));
        // Reads the raw XML file behind the default preferences, where the key name password
        // appears but its value does not.
        File prefs = new File(mApp.getDataDir(), "shared_prefs/" + mApp.getPackageName() + "_preferences.xml");
        String file = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        assertFalse(file.contains(PASSWORD));
        assertTrue(file.contains("password"));
    }

    @Test
    public void uploadCarriesAirplaneAndClockChanges() {
        storeAccount(PASSWORD);
        mApp.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Runs the main looper so both broadcasts are delivered before the night is inserted and
        // uploaded.
        ShadowLooper.idleMainLooper();
        insertNight();
        sync(SyncService.ACTION_SYNC_UPLOAD);
        WebService.Night night = mServer.nights(EMAIL).get(0);
        assertNotEquals(0, night.airplaneOn);
        assertNotEquals(0, night.rtcChangeValue);
    }
}
