/*
 * Holds one alarm's settings and converts them between a content-provider cursor row,
 * ContentValues for writes and a Parcel for intents. writeToParcel and the Parcel constructor must
 * keep the same field order, and alarmFromByteArrayExtra depends on that layout to rebuild an
 * alarm from a marshalled byte array. In the database, audio is either a URI string or the marker
 * "silent". The cursor constructor turns that marker into the silent flag with null audio, and
 * toContentValues writes the marker back when audio is null. DaysOfWeek keeps the repeat days as a
 * seven-bit mask, bit 0 Monday through bit 6 Sunday, and uses it for display text and for counting
 * days until the next alarm.
 */
package com.melmevo.android.alarm;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.melmevo.android.Log;
import com.melmevo.android.R;
import com.melmevo.android.data.EnhancedCursor;
import com.melmevo.android.data.ZeoContract;

import java.io.StringWriter;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

/**
 * Contains settings for an alarm. Converts to and from cursors, content values
 * and parcels.
 */
public final class Alarm implements BaseColumns, ZeoContract.AlarmColumns, ZeoContract.TimestampColumns, Parcelable {
    /**
     * Path Elements
     */
    public static final String PATH = "alarms";

    /**
     * URI
     */
    public static final Uri CONTENT_URI = ZeoContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final Uri CONTENT_URI_EARLIEST = CONTENT_URI.buildUpon().appendPath("earliest").build();
    public static final Uri CONTENT_URI_EARLIEST_SMART_WAKE = CONTENT_URI.buildUpon().appendPath("earliest_smartwake").build();

    /**
     * MIME types
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo." + PATH;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zeo." + PATH;

    /**
     * Defaults
     */
    public static final int DEFAULT_SNOOZE_DURATION = 9;
    public static final int DEFAULT_TIMEOUT = 20;
    public static final int DEFAULT_WAKE_WINDOW = 30;
    public static final int WAKE_WINDOW_MAX = 40;

    /**
     * Query Defaults
     */
    public static final String DEFAULT_SORT = "alarm_timestamp ASC";
    /**
     * Projection listing every column the Cursor constructor reads, so a cursor queried with it
     * can always be turned into an Alarm.
     */
    static final String[] QUERY_COLUMNS = {
            _ID,
            "alarm_hour",
            "alarm_minute",
            "alarm_days_of_week",
            "alarm_timestamp",
            "last_alert_timestamp",
            "alarm_enabled",
            "alarm_audio",
            "alarm_vibrate",
            "alarm_message",
            "alarm_smart_wake",
            "alarm_wake_window",
            "alarm_snooze_duration",
            "alarm_timeout"
    };

    /*
     * Query Selections
     */
    public static final String WHERE_ENABLED = "alarm_enabled=1";


    /**
     * Data Members
     */
    int id;
    int hour;
    int minute;
    DaysOfWeek daysOfWeek;
    /**
     * Epoch milliseconds; AlarmReceiver compares it with System.currentTimeMillis() to detect
     * stale alerts.
     */
    long timestamp;
    long lastAlertTimestamp;
    boolean enabled;
    boolean vibrate;
    boolean smartWake;
    String label;
    /**
     * Null only for a silent alarm; toContentValues stores null as the "silent" marker.
     */
    Uri audio;
    int snoozeDuration;
    int timeout;
    int wakeWindow;

    /**
     * Whether this alarm was supposed to have silent audio.
     */
    boolean silent;

    /**
     * URI helper methods
     */
    public static Uri buildUri(long id) {
        // Appends the id as a decimal path segment, so id 12 gives the alarms URI followed by
        // "/12", which getId parses back.
        return CONTENT_URI.buildUpon().appendPath(id + "").build();
    }

    /**
     * Returns -1 when the first path segment is not "alarms". Otherwise the second segment must
     * exist and be numeric, or get or parseLong throws.
     */
    public static long getId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (!PATH.equals(segments.get(0))) {
            return -1;
        }
        return Long.parseLong(segments.get(1));
    }

    /**
     * Returns null when the extra is absent. The bytes must follow the writeToParcel layout.
     * setDataPosition(0) is needed because unmarshall leaves the position at the end of the data,
     * and reading from there would fail. The Parcel is recycled once the alarm is built.
     */
    public static Alarm alarmFromByteArrayExtra(Intent intent) {
        Alarm alarm = null;
        byte[] alarmByteArray = intent.getByteArrayExtra("intent.extra.alarm_raw");
        if (alarmByteArray != null) {
            Parcel in = Parcel.obtain();
            in.unmarshall(alarmByteArray, 0, alarmByteArray.length);
            in.setDataPosition(0);
            alarm = Alarm.CREATOR.createFromParcel(in);
            in.recycle();
        }
        return alarm;
    }

    /**
     * Parcelable Methods
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Booleans are written as 1 or 0 ints. Any change to this order must be mirrored in the
        // Parcel constructor, because fields are read back by position, not by name.
        parcel.writeInt(id);
        parcel.writeInt(enabled ? 1 : 0);
        parcel.writeInt(hour);
        parcel.writeInt(minute);
        parcel.writeInt(daysOfWeek.getCoded());
        parcel.writeLong(timestamp);
        parcel.writeLong(lastAlertTimestamp);
        parcel.writeInt(smartWake ? 1 : 0);
        parcel.writeInt(wakeWindow);
        parcel.writeInt(snoozeDuration);
        parcel.writeInt(timeout);
        parcel.writeInt(vibrate ? 1 : 0);
        parcel.writeString(label);
        parcel.writeParcelable(audio, flags);
        parcel.writeInt(silent ? 1 : 0);
    }

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Only a stored 1 counts as true
     * for the boolean flags.
     */
    public Alarm(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minute = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        timestamp = p.readLong();
        lastAlertTimestamp = p.readLong();
        smartWake = p.readInt() == 1;
        wakeWindow = p.readInt();
        snoozeDuration = p.readInt();
        timeout = p.readInt();
        vibrate = p.readInt() == 1;
        label = p.readString();
        audio = p.readParcelable(null);
        silent = p.readInt() == 1;
    }

    /**
     * Reads the cursor's current row by column name, so the caller must position the cursor first.
     */
    public Alarm(Cursor vanillaCursor) {
        EnhancedCursor c = new EnhancedCursor(vanillaCursor);
        id = c.getInt(_ID);
        enabled = c.getBoolean("alarm_enabled");
        hour = c.getInt("alarm_hour");
        minute = c.getInt("alarm_minute");
        daysOfWeek = new DaysOfWeek(c.getInt("alarm_days_of_week"));
        timestamp = c.getLong("alarm_timestamp");
        lastAlertTimestamp = c.getLong("last_alert_timestamp");
        smartWake = c.getBoolean("alarm_smart_wake");
        wakeWindow = c.getInt("alarm_wake_window");
        snoozeDuration = c.getInt("alarm_snooze_duration");
        timeout = c.getInt("alarm_timeout");
        // Only an exact 1 enables vibration; other stored values read as false.
        vibrate = c.getInt("alarm_vibrate") == 1;
        label = c.getString("alarm_message");
        String audioString = c.getString("alarm_audio");
        // The marker leaves audio null, which round-trips through toContentValues back to
        // "silent".
        if ("silent".equals(audioString)) {
            Log.v("Alarm is marked as silent");
            silent = true;
        } else {
            // A null or empty audio string falls back to ZeoMusic track 4, as the no-argument
            // constructor does.
            if (audioString != null && audioString.length() != 0)
                audio = Uri.parse(audioString);
            if (audio == null)
                audio = ContentUris.withAppendedId(ZeoMusic.CONTENT_URI, 4L);
        }
    }

    /**
     * Builds a new alarm at the current local hour and minute with no repeat days. It is disabled,
     * has no label and has a zero timestamp, and its id is -1 until it is stored.
     */
    public Alarm() {
        id = -1;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        daysOfWeek = new DaysOfWeek(0);

        /* Defaults */
        this.smartWake = false;
        this.snoozeDuration = DEFAULT_SNOOZE_DURATION;
        this.timeout = DEFAULT_TIMEOUT;
        this.wakeWindow = DEFAULT_WAKE_WINDOW;
        this.vibrate = false;
        this.audio = ContentUris.withAppendedId(ZeoMusic.CONTENT_URI, 4L);
    }

    /**
     * Both null and empty labels fall back to the default_label string resource.
     */
    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0)
            return context.getString(R.string.default_label);
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getWakeWindow() {
        return wakeWindow;
    }

    public ContentValues toContentValues() {
        // The id is not included, so an update must select the row by _ID, as AlarmReceiver does.
        // The capacity of 11 is only an initial size; all 13 puts still succeed.
        ContentValues values = new ContentValues(11);
        values.put("alarm_enabled", enabled ? 1 : 0);
        values.put("alarm_hour", hour);
        values.put("alarm_minute", minute);
        values.put("alarm_days_of_week", daysOfWeek.getCoded());
        values.put("alarm_timestamp", timestamp);
        values.put("last_alert_timestamp", lastAlertTimestamp);
        values.put("alarm_smart_wake", smartWake);
        values.put("alarm_wake_window", wakeWindow);
        values.put("alarm_snooze_duration", snoozeDuration);
        values.put("alarm_timeout", timeout);
        values.put("alarm_vibrate", vibrate);
        values.put("alarm_message", label);
        // Null audio is stored as "silent" so that reading the row back restores silent=true.
        values.put("alarm_audio", audio == null ? "silent" : audio.toString());
        return values;
    }

    @Override
    public String toString() {
        StringWriter out = new StringWriter();
        out.write(getClass().getName() + "[");
        out.write("id=" + id + ", ");
        out.write("hour=" + hour + ", ");
        out.write("minute=" + minute + ", ");
        out.write("daysOfWeek=" + daysOfWeek + ", ");
        out.write("timestamp=" + timestamp + ", ");
        out.write("lastAlertTimestamp=" + lastAlertTimestamp + ", ");
        out.write("smartWake=" + smartWake + ", ");
        out.write("wakeWindow=" + wakeWindow + ", ");
        out.write("snoozeDuration=" + snoozeDuration + ", ");
        out.write("timeout=" + timeout + ", ");
        out.write("vibrate=" + vibrate + ", ");
        out.write("label=" + label);
        out.write("]");
        return out.toString();
    }

    /**
     * DaysOfWeek
     * <p/>
     * This class contains the logic for formatting and calculating the bitmask
     * for selecting and testing specific days of the week.
     * It can create a textual description of the enabled days,
     * e.g. a list of day names; Weekdays; Weekends; Never; Every day.
     * There are special representations for weekdays; weekends; never; every day.
     */
    static final class DaysOfWeek {
        /*
         * Days of the week
         */
        private static int[] DAY_MAP = new int[]{
                Calendar.MONDAY,
                Calendar.TUESDAY,
                Calendar.WEDNESDAY,
                Calendar.THURSDAY,
                Calendar.FRIDAY,
                Calendar.SATURDAY,
                Calendar.SUNDAY,
        };

        /**
         * Bit i set means DAY_MAP[i] repeats. 0x1f is Monday to Friday, 0x60 is Saturday and
         * Sunday, and 0x7f is all seven days.
         */
        private int mDays;

        DaysOfWeek(int cfg) {
            mDays = cfg;
        }

        /**
         * Checks the special masks first, then falls back to listing day names. A zero mask yields
         * the "never" text only when showNever is true, and an empty string otherwise.
         */
        public String toString(Context context, boolean showNever) {
            StringBuilder ret = new StringBuilder();
            // No days
            if (mDays == 0)
                return showNever ?
                        context.getText(R.string.never).toString() : "";

            // Every day
            if (mDays == 0x7f)
                return context.getText(R.string.every_day).toString();

            // Weekdays
            if (mDays == 0x1f)
                return context.getText(R.string.weekdays).toString();

            // Weekends
            if (mDays == 0x60)
                return context.getText(R.string.weekends).toString();

            // Count the number of days
            int dayCount = 0, days = mDays;
            // Counts the set bits. For example, 0x15 (Monday, Wednesday, Friday) gives 3.
            while (days > 0) {
                if ((days & 1) == 1) dayCount++;
                days >>= 1;
            }
            DateFormatSymbols dfs = new DateFormatSymbols();
            // Several days use short names and a single day uses its full name. Both arrays are
            // indexed by Calendar day constants, 1 for Sunday through 7 for Saturday.
            String[] dayList = (dayCount > 1) ? dfs.getShortWeekdays() : dfs.getWeekdays();
            for (int i = 0; i < 7; i++) {
                if ((mDays & (1 << i)) != 0) {
                    // DAY_MAP turns the Monday-based bit index into the Calendar constant that
                    // indexes dayList.
                    ret.append(dayList[DAY_MAP[i]]);
                    dayCount--;
                    // dayCount reaches 0 at the last set day, so the separator goes between names
                    // and never after the last one.
                    if (dayCount > 0) ret.append(
                            context.getText(R.string.day_concat));
                }
            }
            return ret.toString();
        }

        /**
         * day is a Monday-based bit index, 0 to 6.
         */
        private boolean isSet(int day) {
            return ((mDays & (1 << day)) > 0);
        }

        /**
         * Sets or clears one Monday-based bit and leaves the others unchanged.
         */
        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public void set(DaysOfWeek dow) {
            mDays = dow.mDays;
        }

        public int getCoded() {
            return mDays;
        }

        /**
         * Index i of the result is the Monday-based day i, matching the mask bits.
         */
        public boolean[] getBooleanArray() {
            boolean[] ret = new boolean[7];
            for (int i = 0; i < 7; i++) {
                ret[i] = isSet(i);
            }
            return ret;
        }

        public boolean isRepeatSet() {
            return mDays != 0;
        }

        /**
         * returns number of days from today until next alarm
         *
         * @param c must be set to today
         */
        public int getNextAlarm(Calendar c) {
            // -1 means the alarm does not repeat.
            if (mDays == 0) {
                return -1;
            }

            // Calendar numbers Sunday as 1 through Saturday as 7. Adding 5 modulo 7 maps Monday
            // (2) to 0 and Sunday (1) to 6, matching the mask bits.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;

            int day = 0;
            int dayCount = 0;
            // Today is checked first, so a set bit for today returns 0. For example, on Friday
            // (index 4) with only Monday set (0x01), indexes 4, 5 and 6 miss and index 0 matches
            // at dayCount 3.
            for (; dayCount < 7; dayCount++) {
                day = (today + dayCount) % 7;
                if (isSet(day)) {
                    break;
                }
            }
            return dayCount;
        }
    }
}
