/*
 * Robolectric tests of the sleep-data content provider's URIs: its read permission, the latest
 * night, lookup by date, a single row by id, the join of nights with hypnograms, and the earliest
 * enabled alarm. Together the tests pin down start_of_night_melmevo: the start in seconds, shifted
 * to the night's time zone when one is set and unshifted otherwise. insertNight writes an
 * eight-hour night with a small display hypnogram, and longAt reads one column from the first row
 * and closes the cursor.
 */
package com.melmevo.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.melmevo.android.Manifest;
import com.melmevo.android.TestUtil;
import com.melmevo.android.alarm.Alarm;

@RunWith(RobolectricTestRunner.class)
public class ZeoProviderTest {
    private static final long START = 1700000000000L;

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insertNight(long start, String timezone) {
        ContentValues night = new ContentValues();
        night.put("start_of_night", start);
        night.put("end_of_night", start + 8 * 3600000L);
        if (timezone != null) {
            night.put("timezone", timezone);
        }
        night.put("zq_score", 87);
        night.put("display_hypnogram", new byte[] { 1, 2, 3, 4 });
        return mResolver.insert(ZeoContract.SleepRecord.CONTENT_URI, night);
    }

    private static long longAt(Cursor c, String column) {
        assertTrue(c.moveToFirst());
        final long value = c.getLong(c.getColumnIndexOrThrow(column));
        c.close();
        return value;
    }

    @Test
    public void nightAndAlarmsAreFoundThroughTheProviderUris() {
        // Reading from the com.melmevo authority requires the app's READ_SLEEP_RECORDS permission.
        assertEquals(Manifest.permission.READ_SLEEP_RECORDS, RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider("com.melmevo", 0).readPermission);
        // Two nights a day apart; the last URI must return the later one's id.
        insertNight(START - 86400000L, "UTC");
        long id = ZeoContract.SleepRecord.getId(insertNight(START, "America/New_York"));

        Cursor last = mResolver.query(Uri.withAppendedPath(ZeoContract.SleepRecord.CONTENT_URI, "last"),
                null, null, null, null);
        assertEquals(id, longAt(last, "_id"));

        Cursor byDate = mResolver.query(ZeoContract.SleepRecord.buildDateUri(Long.toString(START)),
                null, null, null, null);
        // At START New York is five hours behind UTC: (1700000000000 - 18000000) / 1000 =
        // 1699982000 s.
        assertEquals((START - 5 * 3600000L) / 1000, longAt(byDate, "start_of_night_melmevo"));
        Cursor row = mResolver.query(ZeoContract.SleepRecord.buildUri(id), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("America/New_York", ZeoContract.SleepRecord.valuesFromCursor(row).getAsString("timezone"));
        row.close();

        Cursor withHypnograms = mResolver.query(ZeoContract.SleepEvent.CONTENT_URI_HYPNOGRAMS,
                new String[] { "sleep_records._id", "sleep_events.start_timestamp" }, null, null, null);
        // Both nights have a display hypnogram, so the join returns two rows, and the first row is
        // the START night.
        assertEquals(2, withHypnograms.getCount());
        assertEquals(START, longAt(withHypnograms, "start_timestamp"));

        TestUtil.insertAlarm(RuntimeEnvironment.getApplication(), START + 3000, true);
        // The START+1000 alarm is disabled, so the earliest enabled one, START+2000, is returned.
        TestUtil.insertAlarm(RuntimeEnvironment.getApplication(), START + 1000, false);
        TestUtil.insertAlarm(RuntimeEnvironment.getApplication(), START + 2000, true);
        assertEquals(START + 2000, longAt(mResolver.query(Alarm.CONTENT_URI_EARLIEST, null, null, null, null),
                "alarm_timestamp"));
    }

    @Test
    public void nightWithoutTimeZoneKeepsItsStartAndStoresItInSeconds() {
        Uri uri = insertNight(START, null);
        Cursor c = mResolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(START, c.getLong(c.getColumnIndexOrThrow("start_of_night")));
        assertEquals(START / 1000, c.getLong(c.getColumnIndexOrThrow("start_of_night_melmevo")));
        c.close();
    }
}
