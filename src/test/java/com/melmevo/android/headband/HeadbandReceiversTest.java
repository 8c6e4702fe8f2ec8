/*
 * Checks the system-event receivers: after BOOT_COMPLETED, HeadbandService must have been started,
 * and after TIME_CHANGED a headband row stored with need_clock_offset false must read 1 again.
 */
package com.melmevo.android.headband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.melmevo.android.TestUtil;
import com.melmevo.android.data.ZeoContract;

@RunWith(RobolectricTestRunner.class)
public class HeadbandReceiversTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheServiceAndAClockChangeAsksForANewOffset() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receivers before anything is
        // asserted.
        shadowOf(mApp.getMainLooper()).idle();
        assertNotNull(TestUtil.nextStartedService(mApp, HeadbandService.class, null));

        ContentValues headband = new ContentValues();
        headband.put("bluetooth_address", "4C:98:EF:00:00:01");
        headband.put("need_clock_offset", false);
        mApp.getContentResolver().insert(ZeoContract.Headband.CONTENT_URI, headband);
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(mApp.getMainLooper()).idle();
        Cursor c = mApp.getContentResolver().query(ZeoContract.Headband.CONTENT_URI,
                new String[] { "need_clock_offset" }, null, null, null);
        // The row inserted above is the only headband row here, so the first row is the one
        // checked.
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }
}
