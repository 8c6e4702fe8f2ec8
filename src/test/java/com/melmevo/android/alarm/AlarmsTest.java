/*
 * Unit tests for alarm timing under Robolectric: the repeat-day set's labels and next-day search,
 * the next ring time computed from a time of day, repeat days and a "now" instant, and the sweep
 * that disables past one-shot alarms stored through the alarm content provider. The at helper
 * builds exact instants, so every expected value falls on a whole minute.
 */
package com.melmevo.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Clearing first zeroes the seconds and milliseconds taken from the current time, so the
     * result is exactly the given minute in the default time zone; months are zero-based, as with
     * Calendar.DECEMBER.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void repeatDaysReadAndFindTheNextDay() {
        Alarm.DaysOfWeek days = new Alarm.DaysOfWeek(0);
        assertEquals("Never", days.toString(mContext, true));
        // Indices 5 and 6 are Saturday and Sunday, so the label becomes Weekends.
        days.set(5, true);
        days.set(6, true);
        assertEquals("Weekends", days.toString(mContext, true));
        Calendar wednesday = Calendar.getInstance();
        wednesday.setTimeInMillis(at(2026, Calendar.DECEMBER, 16, 12, 0));
        // From Wednesday the next set day is Saturday, three days ahead.
        assertEquals(3, days.getNextAlarm(wednesday));
        // Bits 0 and 4 (0x11) are Monday and Friday; the expected text is built from the default
        // locale's short weekday names, indexed by Calendar constants, so the check does not
        // depend on the locale.
        Alarm.DaysOfWeek mondayAndFriday = new Alarm.DaysOfWeek(0x11);
        String[] shortDays = new java.text.DateFormatSymbols().getShortWeekdays();
        assertEquals(shortDays[Calendar.MONDAY] + ", " + shortDays[Calendar.FRIDAY], mondayAndFriday.toString(mContext, false));
    }

    @Test
    public void nextTimeCrossesMidnightAndTheWeekEnd() {
        final Alarm.DaysOfWeek never = new Alarm.DaysOfWeek(0);
        // Later today, then tomorrow once the time has passed.
        assertEquals(at(2026, Calendar.DECEMBER, 16, 23, 30),
                Alarms.calculateAlarm(23, 30, never, at(2026, Calendar.DECEMBER, 16, 22, 0)));
        assertEquals(at(2026, Calendar.DECEMBER, 17, 6, 0),
                Alarms.calculateAlarm(6, 0, never, at(2026, Calendar.DECEMBER, 16, 23, 50)));
        // A time equal to now counts as passed: at exactly 07:00 the result is 07:00 the next day.
        assertEquals(at(2026, Calendar.DECEMBER, 17, 7, 0),
                Alarms.calculateAlarm(7, 0, never, at(2026, Calendar.DECEMBER, 16, 7, 0)));
        // Weekdays only: Friday night rings on Monday, across the year's end.
        assertEquals(at(2027, Calendar.JANUARY, 4, 7, 0),
                Alarms.calculateAlarm(7, 0, new Alarm.DaysOfWeek(0x1f), at(2027, Calendar.JANUARY, 1, 22, 0)));
    }

    @Test
    public void pastOneShotAlarmIsDisabledAndRepeatingOneKept() {
        Alarm once = new Alarm();
        once.enabled = true;
        // One minute in the past; once has no repeat days while daily sets all seven bits, and
        // both rows go through the provider so the sweep sees them.
        once.timestamp = System.currentTimeMillis() - 60000;
        Alarm daily = new Alarm();
        daily.enabled = true;
        daily.daysOfWeek = new Alarm.DaysOfWeek(0x7f);
        daily.timestamp = once.timestamp;
        once.id = (int) Alarm.getId(mContext.getContentResolver().insert(Alarm.CONTENT_URI, once.toContentValues()));
        daily.id = (int) Alarm.getId(mContext.getContentResolver().insert(Alarm.CONTENT_URI, daily.toContentValues()));

        Alarms.disableExpiredAlarms(mContext);
        assertFalse(Alarms.queryForAlarm(mContext, Alarm.buildUri(once.id)).enabled);
        assertTrue(Alarms.queryForAlarm(mContext, Alarm.buildUri(daily.id)).enabled);
    }
}
