/*
 * Robolectric tests of RetroActivity, which shows a clock, the latest night's hypnogram, the next
 * alarm and a headband picture. Nights, alarms and headband rows are written through the content
 * provider before the activity is built and taken through setup. The alarm is then changed while
 * the activity is open, and the tests wait for the views to follow. A click on the hypnogram must
 * open NightDetailsActivity for the latest night.
 */
package com.melmevo.android.retro;

import static com.melmevo.android.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevo.android.NightDetailsActivity;
import com.melmevo.android.R;
import com.melmevo.android.TestUtil;
import com.melmevo.android.alarm.Alarm;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.views.HypnogramView;

@RunWith(RobolectricTestRunner.class)
public class RetroTest {
    /**
     * Ten stage values stored as each inserted night's display hypnogram and compared with what
     * HypnogramView holds.
     */
    private static final byte[] STAGES = { 1, 3, 3, 4, 4, 3, 2, 2, 3, 1 };

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Inserts a completed night starting at start with score zq and STAGES as its display
     * hypnogram, and returns the row id taken from the insert's URI.
     */
    private long insertNight(long start, int zq) {
        ContentValues night = new ContentValues();
        night.put("start_of_night", start);
        night.put("timezone", "UTC");
        night.put("zq_score", zq);
        night.put("end_reason", ZeoContract.SleepRecord.END_REASON_COMPLETE);
        night.put("display_hypnogram", STAGES);
        return ZeoContract.SleepRecord.getId(mApp.getContentResolver().insert(ZeoContract.SleepRecord.CONTENT_URI, night));
    }

    private RetroActivity open() {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // it is returned.
        return Robolectric.buildActivity(RetroActivity.class).setup().get();
    }

    @Test
    public void showsTheClockTheLastNightAndTheNextAlarm() throws Exception {
        // Two nights, 40 and 10 hours ago; only the later one's id is kept, because the click at
        // the end must open that night.
        insertNight(System.currentTimeMillis() - 40 * 3600000L, 60);
        final long last = insertNight(System.currentTimeMillis() - 10 * 3600000L, 80);
        TestUtil.insertAlarm(mApp, System.currentTimeMillis() + 3600000L, true);

        final RetroActivity retro = open();
        assertTrue(((TextView) retro.findViewById(R.id.digitalClock)).getText().length() > 0);
        final HypnogramView hypnogram = retro.findViewById(R.id.hypnogram);
        waitFor("the night and the alarm", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the hypnogram length and a non-empty alarm time are waited for, since
                // either may be filled in after setup returns.
                return hypnogram.getData().length == STAGES.length
                        && ((TextView) retro.findViewById(R.id.alarm_time)).getText().length() > 0;
            }
        });
        assertArrayEquals(STAGES, hypnogram.getData());

        // Moved more than a day away, the alarm is no longer shown.
        ContentValues later = new ContentValues();
        // update with no selection changes every alarm row, here the single inserted one, to 48
        // hours ahead.
        later.put("alarm_timestamp", System.currentTimeMillis() + 48 * 3600000L);
        mApp.getContentResolver().update(Alarm.CONTENT_URI, later, null, null);
        final ImageView image = retro.findViewById(R.id.alarm_image);
        waitFor("no alarm", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A hidden alarm shows as empty time text together with the image created from
                // retro_alarm_off.
                return ((TextView) retro.findViewById(R.id.alarm_time)).getText().length() == 0
                        && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.retro_alarm_off;
            }
        });

        hypnogram.performClick();
        Intent details = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NightDetailsActivity.class.getName(), details.getComponent().getClassName());
        // −1 is only the default used when the sleep_record_id extra is missing, so it can never
        // equal a real inserted id.
        assertEquals(last, details.getLongExtra("sleep_record_id", -1));
    }

    @Test
    public void headbandPictureFollowsAConnectedHeadband() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ContentValues headband = new ContentValues();
        headband.put("bluetooth_address", "4C:98:EF:00:00:01");
        // The row is connected, on head and not docked, with last_docked_timestamp 1; the picture
        // expected for it is retro_jeb_on_head.
        headband.put("connected", true);
        headband.put("on_head", true);
        headband.put("docked", false);
        headband.put("last_docked_timestamp", 1L);
        mApp.getContentResolver().insert(ZeoContract.Headband.CONTENT_URI, headband);

        RetroActivity retro = open();
        // The jeb fragment's view is itself the ImageView, found through the support fragment
        // manager by its layout id.
        final ImageView jeb = (ImageView) retro.getSupportFragmentManager().findFragmentById(R.id.jeb_fragment).getView();
        waitFor("the on-head picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return jeb.getDrawable() != null
                        && shadowOf(jeb.getDrawable()).getCreatedFromResId() == R.drawable.retro_jeb_on_head;
            }
        });
    }
}
