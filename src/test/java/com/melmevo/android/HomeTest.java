package com.melmevo.android;

import static com.melmevo.android.TestUtil.waitFor;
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
import android.content.ContentValues;
import android.net.Uri;
import android.widget.TextView;

import com.melmevo.android.data.ZeoContract;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final long START = System.currentTimeMillis() - 30 * 3600000L;

    private final Application mApp = RuntimeEnvironment.getApplication();

    static Uri insertNight(Application app, long start, int zq) {
        ContentValues night = new ContentValues();
        night.put("start_of_night", start);
        night.put("end_of_night", start + 8 * 3600000L);
        night.put("display_hypnogram_start_time", start);
        night.put("timezone", "UTC");
        night.put("zq_score", zq);
        night.put("total_z", 900);
        night.put("time_in_deep", 120);
        night.put("time_in_rem", 200);
        night.put("time_in_light", 500);
        night.put("time_in_wake", 80);
        night.put("time_to_z", 30);
        night.put("awakenings", 3);
        night.put("end_reason", 0);
        night.put("display_hypnogram", new byte[] { 1, 3, 3, 4, 4, 3, 2, 2, 3, 1 });
        night.put("display_hypnogram_count", 10);
        return app.getContentResolver().insert(ZeoContract.SleepRecord.CONTENT_URI, night);
    }

    @Test
    public void startShowsTheTwoTabsAndTheClock() throws Exception {
        insertNight(mApp, START, 87);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(2, home.getActionBar().getTabCount());
        assertEquals("Track", home.getActionBar().getTabAt(0).getText());
        assertEquals("History", home.getActionBar().getTabAt(1).getText());
        assertTrue(((TextView) home.findViewById(R.id.digitalClock)).getText().length() > 0);
        waitFor("the night's ZQ", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "87".equals(((TextView) home.findViewById(R.id.zq_score)).getText().toString());
            }
        });
    }
}
