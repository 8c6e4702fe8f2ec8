/*
 * Exposes the app's sleep, actigraphy, alarm, alarm-event, headband and sleep-event tables as one
 * ContentProvider keyed by content URIs. Every entry point first classifies the URI with the
 * shared static matcher. Query, update and delete then go through buildSimpleSelection, which
 * turns that match into a table or derived subquery plus a where clause on a SelectionBuilder,
 * using getOrderString and getLimitString for the first/last/latest forms. Insert instead writes
 * rows directly, stamping timestamps and linking records to a covering sleep event through
 * sleepEventFind and sleepEventInsert. Writes notify content observers, and applyBatch runs a
 * whole list of operations in one database transaction on the helper created in onCreate.
 */
package com.melmevo.android.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.apps.iosched.util.SelectionBuilder;
import com.melmevo.android.Log;
import com.melmevo.android.alarm.Alarm;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Provider that stores {@link ZeoContract} data. Data can be accessed directly or
 * through the more convenient {@link ZeoContract.SleepRecord},
 * {@link ZeoContract.Headband},
 * {@link ZeoContract.HeadbandAssert},
 * {@link ZeoContract.HeadbandReset},
 * {@link com.melmevo.android.alarm.Alarm},
 * {@link ZeoContract.AlarmAlertEvent},
 * {@link ZeoContract.AlarmSnoozeEvent}
 * {@link ZeoContract.AlarmTimeoutEvent}
 */
public class ZeoProvider extends ContentProvider {

    /**
     * Log tag taken from the class's simple name, so it follows a rename of the class.
     */
    private static final String TAG = ZeoProvider.class.getSimpleName();
    /**
     * Alias appended after the sleep-record table or derived first/last/latest subqueries when
     * building queries, so the query names that source "sr"; update and delete pass an empty alias
     * instead.
     */
    private static final String SUBQUERY_TABLE_ALIAS = "sr";

    /**
     * Database helper created in onCreate and asked for a readable or writable database on each
     * call, so every operation below depends on onCreate having run first.
     */
    private ZeoDatabase mOpenHelper;
    /**
     * Built once when the class loads and shared by every method; all dispatch in getType, query,
     * insert, update, buildSimpleSelection and the order/limit helpers reads the codes it returns.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    @Override
    public boolean onCreate() {
        // The database is only opened lazily when a method asks the helper for it; returning true
        // tells the platform the provider loaded.
        mOpenHelper = new ZeoDatabase(getContext());
        return true;
    }


    /**
     * Different URI's that the ContentProvider responds to.
     */
    private static final int SLEEP_RECORDS = 100;
    /**
     * Codes are grouped by hundreds per table, so a new URI for an existing table should take the
     * next free number in that block and must be added both to the matcher and to every switch
     * that should handle it.
     */
    private static final int SLEEP_RECORDS_ID = 101;
    private static final int SLEEP_RECORDS_START_TIMESTAMP = 102;
    private static final int SLEEP_RECORDS_DATE = 103;
    private static final int ACTIGRAPHY_RECORDS = 200;
    private static final int ACTIGRAPHY_RECORDS_ID = 201;
    private static final int ACTIGRAPHY_RECORDS_DATE = 202;
    private static final int ACTIGRAPHY_RECORDS_FIRST = 203;
    private static final int ACTIGRAPHY_RECORDS_FIRST_N = 204;
    private static final int ACTIGRAPHY_RECORDS_LAST = 205;
    private static final int ACTIGRAPHY_RECORDS_LAST_N = 206;
    private static final int ALARMS = 300;
    private static final int ALARMS_ID = 301;
    private static final int ALARMS_EARLIEST_SMART_WAKE = 302;
    private static final int ALARMS_EARLIEST = 303;
    private static final int ALARM_EVENTS = 400;
    private static final int ALARM_EVENTS_ID = 401;
    private static final int ALARM_SNOOZE_EVENTS = 500;
    private static final int ALARM_SNOOZE_EVENTS_ID = 501;
    private static final int ALARM_TIMEOUT_EVENTS = 502;
    private static final int ALARM_TIMEOUT_EVENTS_ID = 503;
    private static final int HEADBANDS = 600;
    private static final int HEADBANDS_ID = 601;
    private static final int HEADBANDS_BT_ADDRESS = 602;
    private static final int HEADBANDS_ID_ASSERTS = 603;
    private static final int HEADBANDS_ID_RESETS = 604;
    private static final int HEADBANDS_ID_LATEST_SLEEP_RECORD = 605;
    private static final int HEADBAND_ASSERTS = 700;
    private static final int HEADBAND_ASSERTS_ID = 701;
    private static final int HEADBAND_RESETS = 800;
    private static final int HEADBAND_RESETS_ID = 801;
    private static final int SLEEP_EVENTS = 900;
    private static final int SLEEP_EVENTS_ID = 901;
    private static final int SLEEP_EVENTS_ID_ACTIGRAPHY_RECORDS = 902;
    private static final int SLEEP_EVENTS_ID_SLEEP_RECORDS = 903;
    private static final int SLEEP_EVENTS_ACTIVE = 904;
    private static final int SLEEP_EVENTS_WITH_HYPNOGRAMS = 905;
    private static final int SLEEP_RECORDS_FIRST = 1000;
    private static final int SLEEP_RECORDS_FIRST_N = 1001;
    private static final int SLEEP_RECORDS_LAST = 1002;
    private static final int SLEEP_RECORDS_LAST_N = 1003;
    private static final int MERGED_RECORDS = 1100;

    /**
     * Build and return a {@link android.content.UriMatcher} that catches all {@link android.net.Uri}
     * variations supported by this {@link android.content.ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // NO_MATCH is what match returns for any unregistered URI, and each switch below falls to
        // its default (usually an UnsupportedOperationException) for it.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Authority every pattern is registered under; a URI with any other authority never
        // matches.
        final String authority = "com.melmevo";

        // A "#" segment matches only digits and "*" matches any text, so numeric id patterns and
        // literal siblings such as "last", "first" or "date" do not collide.
        matcher.addURI(authority, "actigraphy_records", ACTIGRAPHY_RECORDS);
        matcher.addURI(authority, "actigraphy_records/#", ACTIGRAPHY_RECORDS_ID);
        matcher.addURI(authority, "actigraphy_records/last/#", ACTIGRAPHY_RECORDS_LAST_N);
        matcher.addURI(authority, "actigraphy_records/last", ACTIGRAPHY_RECORDS_LAST);
        matcher.addURI(authority, "actigraphy_records/first/#", ACTIGRAPHY_RECORDS_FIRST_N);
        matcher.addURI(authority, "actigraphy_records/first", ACTIGRAPHY_RECORDS_FIRST);
        matcher.addURI(authority, "actigraphy_records/date/*", ACTIGRAPHY_RECORDS_DATE);
        matcher.addURI(authority, "alarms", ALARMS);
        matcher.addURI(authority, "alarms/#", ALARMS_ID);
        // "earliest" is not numeric, so it reaches this code rather than ALARMS_ID even though
        // "alarms/#" is registered first.
        matcher.addURI(authority, "alarms/earliest", ALARMS_EARLIEST);
        matcher.addURI(authority, "alarms/earliest_smartwake", ALARMS_EARLIEST_SMART_WAKE);
        matcher.addURI(authority, "alarm_events", ALARM_EVENTS);
        matcher.addURI(authority, "alarm_events/#", ALARM_EVENTS_ID);
        matcher.addURI(authority, "alarm_snooze_events", ALARM_SNOOZE_EVENTS);
        matcher.addURI(authority, "alarm_snooze_events/#", ALARM_SNOOZE_EVENTS_ID);
        matcher.addURI(authority, "alarm_timeout_events", ALARM_TIMEOUT_EVENTS);
        matcher.addURI(authority, "alarm_timeout_events/#", ALARM_TIMEOUT_EVENTS_ID);
        matcher.addURI(authority, "headbands", HEADBANDS);
        matcher.addURI(authority, "headbands/#", HEADBANDS_ID);
        // Nested patterns under a headband id read that id back with ZeoContract.Headband.getId
        // when building selections or inserting child rows.
        matcher.addURI(authority, "headbands/#/latest_sleep_record", HEADBANDS_ID_LATEST_SLEEP_RECORD);
        matcher.addURI(authority, "headbands/bluetooth_address/*", HEADBANDS_BT_ADDRESS);
        matcher.addURI(authority, "headbands/#/headband_asserts", HEADBANDS_ID_ASSERTS);
        matcher.addURI(authority, "headbands/#/headband_resets", HEADBANDS_ID_RESETS);
        matcher.addURI(authority, "headband_asserts", HEADBAND_ASSERTS);
        matcher.addURI(authority, "headband_asserts/#", HEADBAND_ASSERTS_ID);
        matcher.addURI(authority, "headband_resets", HEADBAND_RESETS);
        matcher.addURI(authority, "headband_resets/#", HEADBAND_RESETS_ID);
        matcher.addURI(authority, "sleep_events", SLEEP_EVENTS);
        // "active" and "with_hypnograms" are literal segments and cannot be taken by the numeric
        // "sleep_events/#" pattern.
        matcher.addURI(authority, "sleep_events/active", SLEEP_EVENTS_ACTIVE);
        matcher.addURI(authority, "sleep_events/with_hypnograms", SLEEP_EVENTS_WITH_HYPNOGRAMS);
        matcher.addURI(authority, "sleep_events/#/sleep_records", SLEEP_EVENTS_ID_SLEEP_RECORDS);
        matcher.addURI(authority, "sleep_events/#", SLEEP_EVENTS_ID);
        matcher.addURI(authority, "sleep_events/#/actigraphy_records", SLEEP_EVENTS_ID_ACTIGRAPHY_RECORDS);
        matcher.addURI(authority, "sleep_records", SLEEP_RECORDS);
        matcher.addURI(authority, "sleep_records/#", SLEEP_RECORDS_ID);
        // The numeric segment here is the exact start_of_night value later compared with
        // "start_of_night=?".
        matcher.addURI(authority, "sleep_records/start_timestamp/#", SLEEP_RECORDS_START_TIMESTAMP);
        matcher.addURI(authority, "sleep_records/first/#", SLEEP_RECORDS_FIRST_N);
        matcher.addURI(authority, "sleep_records/first", SLEEP_RECORDS_FIRST);
        matcher.addURI(authority, "sleep_records/last/#", SLEEP_RECORDS_LAST_N);
        matcher.addURI(authority, "sleep_records/last", SLEEP_RECORDS_LAST);
        // The third path segment (index 2) is read back verbatim as the value compared with
        // start_of_night; no date parsing is done.
        matcher.addURI(authority, "sleep_records/date/*", SLEEP_RECORDS_DATE);
        // Merged records exist only for reading: insert has no case for this code and throws for
        // it.
        matcher.addURI(authority, "merged_records", MERGED_RECORDS);

        return matcher;
    }


    @Override
    public String getType(Uri uri) {
        // The MIME type says whether the URI yields a single row (cursor.item) or a set of rows
        // (cursor.dir); the same code can map differently from its name, for example
        // sleep_events/active is reported as a single item.
        final int match = URI_MATCHER.match(uri);
        switch (match) {

            // Return sleep record type.
            case SLEEP_RECORDS_FIRST:
            case SLEEP_RECORDS_LAST:
            case SLEEP_RECORDS_ID:
            case SLEEP_RECORDS_START_TIMESTAMP:
            case SLEEP_RECORDS_DATE:
            case HEADBANDS_ID_LATEST_SLEEP_RECORD:
                // The single-row sleep-record forms include the first/last forms without a count,
                // which getLimitString caps at one row, and the latest-record-per-headband form.
                return "vnd.android.cursor.item/vnd.zeo.sleep_record";

            // Return sleep record directory type.
            case SLEEP_RECORDS_FIRST_N:
            case SLEEP_RECORDS_LAST_N:
            case SLEEP_EVENTS_ID_SLEEP_RECORDS:
            case SLEEP_RECORDS:
                // Forms with an explicit count, such as sleep_records/last/5, can return several
                // rows and so are reported as a directory.
                return "vnd.android.cursor.dir/vnd.zeo.sleep_record";

            // Return actigraphy record types.
            case ACTIGRAPHY_RECORDS_FIRST:
            case ACTIGRAPHY_RECORDS_LAST:
            case ACTIGRAPHY_RECORDS_ID:
            case ACTIGRAPHY_RECORDS_DATE:
                return "vnd.android.cursor.item/vnd.zeo.actigraphy_record";

            // Return actigraphy record directory type.
            case ACTIGRAPHY_RECORDS_FIRST_N:
            case ACTIGRAPHY_RECORDS_LAST_N:
            case SLEEP_EVENTS_ID_ACTIGRAPHY_RECORDS:
            case ACTIGRAPHY_RECORDS:
                return "vnd.android.cursor.dir/vnd.zeo.actigraphy_record";

            case ALARMS_EARLIEST_SMART_WAKE:
            case ALARMS_EARLIEST:
            case ALARMS_ID:
                return "vnd.android.cursor.item/vnd.zeo.alarm";
            case ALARMS:
                return "vnd.android.cursor.dir/vnd.zeo.alarm";
            case HEADBANDS_ID:
            case HEADBANDS_BT_ADDRESS:
                return "vnd.android.cursor.item/vnd.zeo.headband";
            case HEADBANDS:
                return "vnd.android.cursor.dir/vnd.zeo.headband";
            case ALARM_SNOOZE_EVENTS_ID:
                return "vnd.android.cursor.item/vnd.zeo.alarm_snooze_event";
            case ALARM_SNOOZE_EVENTS:
                return "vnd.android.cursor.dir/vnd.zeo.alarm_snooze_event";
            case ALARM_TIMEOUT_EVENTS_ID:
                return "vnd.android.cursor.item/vnd.zeo.alarm_timeout_event";
            case ALARM_TIMEOUT_EVENTS:
                return "vnd.android.cursor.dir/vnd.zeo.alarm_timeout_event";
            case HEADBANDS_ID_ASSERTS:
            case HEADBAND_ASSERTS:
                // Asserts and resets under a headband id are directories because they select all
                // rows carrying that headband_id.
                return "vnd.android.cursor.dir/vnd.zeo.headband_assert";
            case HEADBANDS_ID_RESETS:
            case HEADBAND_RESETS:
                return "vnd.android.cursor.dir/vnd.zeo.headband_reset";
            case HEADBAND_ASSERTS_ID:
                return "vnd.android.cursor.item/vnd.zeo.headband_assert";
            case HEADBAND_RESETS_ID:
                return "vnd.android.cursor.item/vnd.zeo.headband_reset";
            case ALARM_EVENTS_ID:
                return "vnd.android.cursor.item/vnd.zeo.alarm_event";
            case ALARM_EVENTS:
                return "vnd.android.cursor.dir/vnd.zeo.alarm_event";
            case SLEEP_EVENTS_ID:
                return "vnd.android.cursor.item/vnd.zeo.sleep_event";
            case SLEEP_EVENTS_WITH_HYPNOGRAMS:
            case SLEEP_EVENTS:
                return "vnd.android.cursor.dir/vnd.zeo.sleep_event";
            case SLEEP_EVENTS_ACTIVE:
                return "vnd.android.cursor.item/vnd.zeo.sleep_event";
            case MERGED_RECORDS:
                return "vnd.android.cursor.dir/vnd.zeo.merged_record";

            // Any URI not registered in the matcher, including one with a foreign authority,
            // throws rather than returning null.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }


    @Override
    public Cursor query(final Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // A readable database is enough because this method only runs SELECT statements.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        int match = URI_MATCHER.match(uri);
        Cursor c;

        switch (match) {

            // This sort of query requires direct access to SQLite:
            case SLEEP_EVENTS_WITH_HYPNOGRAMS:
                // Builds a join of sleep events with their sleep records by hand because
                // SelectionBuilder works on a single table expression.
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT ");

                // Query all columns if the projection is null.
                if (projection == null) {
                    sql.append("*");

                } else {
                    // Handle the projection by adding a comma between each column name.
                    String delim = "";
                    // For example a projection of {"a","b"} yields "SELECT a,b"; the empty first
                    // delimiter prevents a leading comma.
                    for (String col : projection) {
                        sql.append(delim).append(col);
                        delim = ",";
                    }
                }
                // The implicit join pairs each sleep event with every sleep record whose
                // sleep_event_id equals the event's _id, so an event with no records is absent
                // from the result.
                sql.append(" FROM sleep_events,sleep_records");
                sql.append(" WHERE (sleep_records.sleep_event_id == sleep_events._id)");

                // Append filter from selection. This can be null which just returns all records.
                if (selection != null) {
                    // The caller's selection is wrapped in parentheses so its own OR terms cannot
                    // escape the join condition; its "?" placeholders are bound from selectionArgs
                    // by rawQuery.
                    sql.append(" AND (").append(selection).append(")");
                }

                // Append sortOrder (default start_timestamp DESC).
                sql.append(" ORDER BY ").append((sortOrder == null) ? "start_timestamp DESC" : sortOrder);
                // The default sort assumes start_timestamp is a column of the joined tables; a
                // caller-supplied sortOrder replaces it completely.
                c = db.rawQuery(sql.toString(), selectionArgs);
                // Registering on the base URI means any notification on that URI makes this
                // cursor's observers refresh.
                c.setNotificationUri(getContext().getContentResolver(), ZeoContract.BASE_CONTENT_URI);
                return c;

            default:
                // The alias is only concatenated in cases of buildSimpleSelection that append it;
                // plain-table cases ignore it.
                final SelectionBuilder builder = buildSimpleSelection(uri, " as " + SUBQUERY_TABLE_ALIAS);
                // Make sure the projection is assigned to all if it's null.
                if (projection == null) {
                    // SelectionBuilder receives "*" instead of null, which keeps the projection an
                    // explicit array when extra mapped columns are added.
                    projection = new String[] { "*" };
                }
                switch (match) {
                  case ACTIGRAPHY_RECORDS_FIRST:
                  case ACTIGRAPHY_RECORDS_LAST:
                  case ACTIGRAPHY_RECORDS_ID:
                  case ACTIGRAPHY_RECORDS_DATE:
                  case ACTIGRAPHY_RECORDS_FIRST_N:
                  case ACTIGRAPHY_RECORDS_LAST_N:
                  case ACTIGRAPHY_RECORDS:
                      // Add some sub queries so that one can retrieve the
                      // previous record and the next record.
                      c = builder.where(selection, selectionArgs)
                          .map("previous_record", PREVIOUS_QUERY)
                          .map("next_record", NEXT_QUERY)
                          .query(db, projection, sortOrder);
                      // Observers of this cursor are told to re-query whenever an insert notifies
                      // the actigraphy-record URI.
                      c.setNotificationUri(getContext().getContentResolver(), ZeoContract.ActigraphyRecord.CONTENT_URI);
                      return c;
                  case SLEEP_RECORDS_LAST:
                  case SLEEP_RECORDS_FIRST:
                  case SLEEP_RECORDS_START_TIMESTAMP:
                  case SLEEP_RECORDS_DATE:
                  case SLEEP_RECORDS_ID:
                  case SLEEP_RECORDS_FIRST_N:
                  case SLEEP_RECORDS_LAST_N:
                  case SLEEP_RECORDS:
                      // Add some subqueries so that one can get the next record or previous record.
                      c = builder.where(selection, selectionArgs)
                              .map("previous_record", PREVIOUS_QUERY)
                              .map("next_record", NEXT_QUERY)
                              .query(db, projection, sortOrder);
                      // PREVIOUS_QUERY and NEXT_QUERY compare against start_of_night from the row
                      // being read, so each returned sleep record carries a neighbour of either
                      // record type.
                      c.setNotificationUri(getContext().getContentResolver(), ZeoContract.SleepRecord.CONTENT_URI);
                      return c;
                  case HEADBANDS:
                  case HEADBANDS_ID:
                  case HEADBANDS_BT_ADDRESS:
                      c = builder.where(selection, selectionArgs)
                              .query(db, projection, sortOrder);
                      // Headband cursors follow the headband URI, which update notifies for any
                      // headband form.
                      c.setNotificationUri(getContext().getContentResolver(), ZeoContract.Headband.CONTENT_URI);
                      return c;
                  case HEADBANDS_ID_LATEST_SLEEP_RECORD:
                  default:
                      c = builder.where(selection, selectionArgs)
                              .query(db, projection, sortOrder);
                      // Everything else, including alarms, events and merged records, is tied to
                      // the base URI, which delete notifies.
                      c.setNotificationUri(getContext().getContentResolver(), ZeoContract.BASE_CONTENT_URI);
                      return c;
                }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Null values are logged and answered with null rather than an exception, so callers must
        // handle a null result URI.
        if (values == null) {
            Log.w(TAG, "Attempt to insert for uri: " + uri + " without values.");
            return null;
        }

        try {
            // The same instant is used for both columns, and any created_on or updated_on supplied
            // by the caller is overwritten.
            final long now = System.currentTimeMillis();
            values.put("created_on", now);
            values.put("updated_on", now);
            final ContentResolver resolver = getContext().getContentResolver();
            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final int match = URI_MATCHER.match(uri);
            switch (match) {
                case SLEEP_RECORDS: {
                    // start_of_night must be present; getAsLong returns null for a missing key and
                    // unboxing it into a long throws NullPointerException.
                    final long start = values.getAsLong("start_of_night");

                    if (!values.containsKey("sleep_event_id")) {
                        // No sleep event given, so look for one covering the
                        // start of night.
                        long id = sleepEventFind(db, start);
                        // -1 means no sleep event spans start_of_night, so a new event is created
                        // from this record's own start, end and timezone and the record is linked
                        // to it.
                        if (id == -1) {
                            // Store a new sleep event in the database.
                            id = sleepEventInsert(db, values);
                        }
                        values.put("sleep_event_id", id);
                    }

                    // With a timezone, add start_of_night_melmevo as local time in seconds.
                    // Otherwise store the raw start of night in seconds instead.
                    if (values.containsKey("timezone") && !values.containsKey("start_of_night_melmevo")) {
                        TimeZone tz = TimeZone.getTimeZone(values.getAsString("timezone"));
                        // Shifts start by the zone's offset at that instant and converts
                        // milliseconds to seconds; e.g. start 3,600,000 ms with a +7,200,000 ms
                        // offset gives (10,800,000)/1000 = 10,800.
                        values.put("start_of_night_melmevo", (start + tz.getOffset(start)) / 1000);
                    } else if (!values.containsKey("start_of_night_melmevo")) {
                        // Keep start of night in original time.
                        Log.w(TAG, "No timezone in values. Storing raw start of night instead.");
                        values.put("start_of_night_melmevo", start / 1000);
                    }
                    // Keeps a copy of the original start_of_night in start_of_night_orig unless
                    // the caller supplied one, so later changes to start_of_night do not lose it.
                    if (values.containsKey("start_of_night") && !values.containsKey("start_of_night_orig")) {
                        values.put("start_of_night_orig", values.getAsLong("start_of_night"));
                    }

                    // This column is owned by the database, so it is always reset here.
                    values.put("localized_start_of_night", 0);

                    // Store the sleep record in the database.
                    long id = db.insert("sleep_records", null, values);
                    // SQLiteDatabase.insert reports a failed insert as -1, which is passed back to
                    // the caller as a null URI.
                    if (id == -1) {
                        return null;
                    } else {
                        // Both sleep-event URIs are notified as well because a new sleep event may
                        // have just been inserted and the hypnogram join includes sleep records.
                        resolver.notifyChange(ZeoContract.SleepRecord.CONTENT_URI, null);
                        resolver.notifyChange(ZeoContract.SleepEvent.CONTENT_URI, null);
                        resolver.notifyChange(ZeoContract.SleepEvent.CONTENT_URI_HYPNOGRAMS, null);
                        return ZeoContract.SleepRecord.buildUri(id);
                    }
                }

                case ACTIGRAPHY_RECORDS: {
                    // Actigraphy records follow the same covering-event rule as sleep records, so
                    // start_of_night must also be present in this case.
                    if (!values.containsKey("sleep_event_id")) {
                        // Check if the actigraphy would match any
                        // currently available sleep events.
                        long startOfNight = values.getAsLong("start_of_night");
                        long id = sleepEventFind(db, startOfNight);
                        if (id == -1) {
                            // Store a new sleep event in the database.
                            id = sleepEventInsert(db, values);
                        }
                        values.put("sleep_event_id", id);
                    }

                    // Only the actigraphy URI is notified, even when sleepEventInsert just added a
                    // sleep event.
                    long id = db.insert("actigraphy_records", null, values);

                    if (id == -1) {
                        return null;
                    } else {
                        resolver.notifyChange(ZeoContract.ActigraphyRecord.CONTENT_URI, null);
                        return ZeoContract.ActigraphyRecord.buildUri(id);
                    }
                }

                case ALARMS: {
                    // Alarm rows are stored as given apart from the created/updated stamps; no
                    // sleep event is attached.
                    final long rowId = db.insert("alarms", null, values);
                    if (rowId != -1) {
                        resolver.notifyChange(Alarm.CONTENT_URI, null /*observer*/);
                        return Alarm.buildUri(rowId);
                    }
                    return null;
                }
                case ALARM_EVENTS: {
                    // Unlike records, alarm events only link to an existing covering sleep event;
                    // when none is found sleep_event_id is left unset and no event is created.
                    if (!values.containsKey("sleep_event_id")) {
                        long alarmEventStart = values.getAsLong("alarm_timestamp");
                        long sleepEventId = sleepEventFind(db, alarmEventStart);
                        // alarm_timestamp must be present when sleep_event_id is absent, otherwise
                        // unboxing its null throws.
                        if (sleepEventId != -1) {
                            values.put("sleep_event_id", sleepEventId);
                        }
                    }
                    // Alert events are stored in the alarm_alert_events table even though the URI
                    // path is "alarm_events".
                    final long rowId = db.insert("alarm_alert_events", null, values);
                    if (rowId != -1) {
                        resolver.notifyChange(ZeoContract.AlarmAlertEvent.CONTENT_URI, null /*observer*/);
                        return ZeoContract.AlarmAlertEvent.buildUri(rowId);
                    }
                    return null;
                }
                case ALARM_SNOOZE_EVENTS: {
                    if (!values.containsKey("sleep_event_id")) {
                        long snoozeEventStart = values.getAsLong("alarm_snooze_timestamp");
                        long sleepEventId = sleepEventFind(db, snoozeEventStart);
                        if (sleepEventId != -1) {
                            values.put("sleep_event_id", sleepEventId);
                        }
                    }
                    final long rowId = db.insert("alarm_snooze_events", null, values);
                    if (rowId != -1) {
                        resolver.notifyChange(ZeoContract.AlarmSnoozeEvent.CONTENT_URI, null /*observer*/);
                        return ZeoContract.AlarmSnoozeEvent.buildUri(rowId);
                    }
                    return null;
                }
                case ALARM_TIMEOUT_EVENTS: {
                    if (!values.containsKey("sleep_event_id")) {
                        long timeoutEventStart = values.getAsLong("alarm_timeout_timestamp");
                        long sleepEventId = sleepEventFind(db, timeoutEventStart);
                        if (sleepEventId != -1) {
                            values.put("sleep_event_id", sleepEventId);
                        }
                    }
                    final long rowId = db.insert("alarm_timeout_events", null, values);
                    if (rowId != -1) {
                        resolver.notifyChange(ZeoContract.AlarmTimeoutEvent.CONTENT_URI, null /*observer*/);
                        return ZeoContract.AlarmTimeoutEvent.buildUri(rowId);
                    }
                    return null;
                }
                case HEADBANDS: {
                    final long rowId = db.insert("headbands", null, values);
                    if (rowId != -1) {
                        resolver.notifyChange(ZeoContract.Headband.CONTENT_URI, null);
                        return ZeoContract.Headband.buildUri(rowId);
                    }
                    return null;
                }
                case HEADBANDS_ID_ASSERTS: {
                    // The headband id comes from the URI path, and the headband_id it writes
                    // replaces any value in values.
                    long headbandId = ZeoContract.Headband.getId(uri);
                    if (headbandId != -1) {
                        values.put("headband_id", headbandId);
                        final long rowId = db.insert("headband_asserts", null, values);
                        if (rowId != -1) {
                            resolver.notifyChange(uri, null);
                            resolver.notifyChange(ZeoContract.HeadbandAssert.CONTENT_URI, null);
                            return ZeoContract.HeadbandAssert.buildUri(rowId);
                        }
                        return null;
                    }
                    // Reached only when the URI's headband id cannot be read; an ordinary insert
                    // failure returns null instead.
                    throw new UnsupportedOperationException("Unable to insert assert for invalid headband id.");
                }
                case HEADBANDS_ID_RESETS: {
                    long headbandId = ZeoContract.Headband.getId(uri);
                    if (headbandId != -1) {
                        values.put("headband_id", headbandId);
                        final long rowId = db.insert("headband_resets", null, values);
                        if (rowId != -1) {
                            resolver.notifyChange(uri, null);
                            resolver.notifyChange(ZeoContract.HeadbandReset.CONTENT_URI, null);
                            return ZeoContract.HeadbandReset.buildUri(rowId);
                        }
                        return null;
                    }
                    throw new UnsupportedOperationException("Unable to insert reset for invalid headband id.");
                }
                case SLEEP_EVENTS: {
                    // Inserting an event changes the event list, the hypnogram join and possibly
                    // the active-event view, so all three URIs are notified.
                    final long rowId = db.insert("sleep_events", null, values);
                    if (rowId != -1) {
                        resolver.notifyChange(ZeoContract.SleepEvent.CONTENT_URI, null);
                        resolver.notifyChange(ZeoContract.SleepEvent.CONTENT_URI_HYPNOGRAMS, null);
                        resolver.notifyChange(ZeoContract.SleepEvent.URI_ACTIVE, null);
                        return ZeoContract.SleepEvent.buildUri(rowId);
                    }
                    return null;
                }
                case SLEEP_EVENTS_ID_ACTIGRAPHY_RECORDS: {
                    // The event id from the path overrides any sleep_event_id in values; no
                    // covering-event lookup is done on this path.
                    long eventId = ZeoContract.SleepEvent.getId(uri);
                    if (eventId != -1) {
                        values.put("sleep_event_id", eventId);
                        final long rowId = db.insert("actigraphy_records", null, values);
                        if (rowId != -1) {
                            resolver.notifyChange(uri, null);
                            resolver.notifyChange(ZeoContract.ActigraphyRecord.CONTENT_URI, null);
                            return ZeoContract.ActigraphyRecord.buildUri(rowId);
                        }
                        return null;
                    }
                    throw new UnsupportedOperationException("Unable to insert actigraphy record for invalid sleep event id.");
                }
                case SLEEP_EVENTS_ID_SLEEP_RECORDS: {
                    long eventId = ZeoContract.SleepEvent.getId(uri);
                    if (eventId != -1) {
                        values.put("sleep_event_id", eventId);
                        // This path skips the timezone and start_of_night_melmevo handling done
                        // for plain sleep_records inserts and stores values as given.
                        final long rowId = db.insert("sleep_records", null, values);
                        if (rowId != -1) {
                            resolver.notifyChange(uri, null);
                            resolver.notifyChange(ZeoContract.SleepEvent.CONTENT_URI_HYPNOGRAMS, null);
                            resolver.notifyChange(ZeoContract.SleepRecord.CONTENT_URI, null);
                            return ZeoContract.SleepRecord.buildUri(rowId);
                        }
                        return null;
                    }
                    throw new UnsupportedOperationException("Unable to insert sleep record for invalid sleep event id.");
                }
                default:
                    // Covers read-only codes such as id, first/last and merged URIs.
                    throw new UnsupportedOperationException("Unable to insert data on uri: " + uri);
            }
        } catch (SQLiteConstraintException exception) {
              // The constraint failure is logged with its URI and values and then rethrown, so the
              // caller still sees the exception.
              Log.e(TAG, "Constraint violation attempting to insert: " + uri.toString() + " with values " + values + " into db.", exception);
              throw exception;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            final ContentResolver resolver = getContext().getContentResolver();

            // Stamp the time of the update, unless the caller gives it.
            if (!values.containsKey("updated_on")) {
                values.put("updated_on", System.currentTimeMillis());
            }
            
            // Update uses the same URI-to-table mapping as query but with no alias, so the target
            // is the plain table plus any id or foreign-key where clause.
            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final SelectionBuilder builder = buildSimpleSelection(uri, "");
            // The caller's selection is combined with the clause derived from the URI; the return
            // value is the number of rows changed.
            int retVal = builder.where(selection, selectionArgs).update(db, values);

            final int match = URI_MATCHER.match(uri);
            switch (match) {
            // Any headband form also notifies the headband list URI, which is the URI headband
            // cursors observe.
            case HEADBANDS_ID:
            case HEADBANDS_BT_ADDRESS:
            case HEADBANDS: {
                resolver.notifyChange(ZeoContract.Headband.CONTENT_URI, null);
                break;
            }
            default:
                break;
            }

            // The exact URI is notified after every update, even when no rows changed.
            resolver.notifyChange(uri, null);
            return retVal;
        } catch (SQLiteConstraintException exception) {
            Log.e(TAG, "Constraint violation attempting to update: " + uri.toString() + " with values " + values + " into db.", exception);
            throw exception;
        }
    }

    /**
     * Translates a matched URI into the table, or derived subquery, plus where clause that query,
     * update and delete run against; unknown codes fall out of the switch and throw. The as
     * argument is appended only in some cases.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri, String as) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = URI_MATCHER.match(uri);
        switch(match) {
            case SLEEP_RECORDS: {
                // The caller's alias goes after the table name, e.g. "sleep_records as sr" for
                // queries.
                return builder.table("sleep_records" + as);
            }
            case SLEEP_RECORDS_ID: {
                // The id from the path is bound as a string argument to "_id=?".
                return builder.table("sleep_records")
                        .where("_id=?", ZeoContract.SleepRecord.getId(uri) + "");
            }
            case SLEEP_RECORDS_START_TIMESTAMP: {
                long startTimestamp = ZeoContract.SleepRecord.getStartTimestamp(uri);
                // -1 signals that no timestamp could be read from the URI, which is treated as an
                // unsupported URI rather than an empty result.
                if (startTimestamp != -1) {
                    return builder.table("sleep_records" + as)
                            .where("start_of_night=?", startTimestamp + "");
                } else {
                    throw new UnsupportedOperationException("Can not retrieve timestamp from URI.");
                }
            }
            case SLEEP_RECORDS_DATE: {
                // Segments of "sleep_records/date/X" are ["sleep_records","date","X"], so index 2
                // is the value compared with start_of_night.
                String date = uri.getPathSegments().get(2);
                return builder.table("sleep_records" + as)
                        .where("start_of_night=?", date);
            }
            case SLEEP_RECORDS_FIRST:
            case SLEEP_RECORDS_LAST:
            case SLEEP_RECORDS_FIRST_N:
            case SLEEP_RECORDS_LAST_N: {
                // Derived table holding only sleep records with zq_score above 0 or end_reason
                // equal to 1, ordered and capped by the URI form; e.g. sleep_records/last/5 yields
                // the five latest such rows by start_of_night.
                return builder.table("(select * from sleep_records WHERE "
                        + "zq_score > 0 OR "
                        + "end_reason == 1"
                        + getOrderString(uri) + getLimitString(uri) + ")" + as);
            }

            case ACTIGRAPHY_RECORDS: {
                return builder.table("actigraphy_records");
            }
            case ACTIGRAPHY_RECORDS_ID: {
                return builder.table("actigraphy_records")
                        .where("_id=?", ZeoContract.ActigraphyRecord.getId(uri) + "");
            }
            case ACTIGRAPHY_RECORDS_DATE: {
                String date = uri.getPathSegments().get(2);
                return builder.table("actigraphy_records")
                        .where("start_of_night=?", date);
            }
            case ACTIGRAPHY_RECORDS_FIRST:
            case ACTIGRAPHY_RECORDS_LAST:
            case ACTIGRAPHY_RECORDS_FIRST_N:
            case ACTIGRAPHY_RECORDS_LAST_N: {
                // Unlike sleep records, no filter is applied before the first/last ordering and
                // limit.
                return builder.table("(select * from actigraphy_records"
                        + getOrderString(uri) + getLimitString(uri) + ")" + as);
            }
            case ALARMS: {
                return builder.table("alarms");
            }
            case ALARMS_ID: {
                return builder.table("alarms")
                        .where("_id=?", Alarm.getId(uri) + "");
            }
            // Only alarms with both alarm_enabled=1 and alarm_smart_wake=1 are considered; with
            // ascending alarm_timestamp and LIMIT 1 the earliest one is returned.
            case ALARMS_EARLIEST_SMART_WAKE: {
                return builder.table("(select * from alarms"
                        + " where alarm_enabled=1 "
                        + " AND alarm_smart_wake=1 "
                        + getOrderString(uri) + getLimitString(uri) + ")");
            }
            // Same as the smart-wake form but without the smart-wake filter.
            case ALARMS_EARLIEST: {
                return builder.table("(select * from alarms where "
                        + "alarm_enabled=1" + getOrderString(uri) + getLimitString(uri) + ")");
            }
            case ALARM_EVENTS:
                return builder.table("alarm_alert_events");
            case ALARM_EVENTS_ID:
                return builder.table("alarm_alert_events")
                        .where("_id=?", ZeoContract.AlarmAlertEvent.getId(uri) + "");
            case ALARM_SNOOZE_EVENTS:
                return builder.table("alarm_snooze_events");
            case ALARM_SNOOZE_EVENTS_ID:
                return builder.table("alarm_snooze_events")
                        .where("_id=?", ZeoContract.AlarmSnoozeEvent.getId(uri) + "");
            case ALARM_TIMEOUT_EVENTS: {
                return builder.table("alarm_timeout_events");
            }
            case ALARM_TIMEOUT_EVENTS_ID:
                // parseId reads the last path segment as a long, which is the numeric id for this
                // pattern.
                return builder.table("alarm_timeout_events")
                        .where("_id=?", ContentUris.parseId(uri) + "");
            case HEADBANDS: {
                return builder.table("headbands");
            }
            case HEADBANDS_ID: {
                return builder.table("headbands")
                        .where("_id=?", ZeoContract.Headband.getId(uri) + "");
            }
            case HEADBANDS_BT_ADDRESS: {
                // Segments of "headbands/bluetooth_address/A" are
                // ["headbands","bluetooth_address","A"], so the address is index 2.
                String btAddress = uri.getPathSegments().get(2);
                return builder.table("headbands")
                        .where("bluetooth_address=?", btAddress);
            }
            case HEADBANDS_ID_ASSERTS: {
                return builder.table("headband_asserts")
                        .where("headband_id=?", ZeoContract.Headband.getId(uri) + "");
            }
            case HEADBANDS_ID_RESETS: {
                return builder.table("headband_resets")
                        .where("headband_id=?", ZeoContract.Headband.getId(uri) + "");
            }
            case HEADBANDS_ID_LATEST_SLEEP_RECORD: {
                // Headband id is written into the subquery text rather than bound; descending
                // start_of_night with LIMIT 1 picks that headband's most recent sleep record.
                return builder.table("(select * from sleep_records"
                        + " where headband_id=" + ZeoContract.Headband.getId(uri)
                        + " " + getOrderString(uri) + getLimitString(uri)
                        + ")" + as);
            }
            case HEADBAND_ASSERTS: {
                return builder.table("headband_asserts");
            }
            case HEADBAND_ASSERTS_ID: {
                return builder.table("headband_asserts")
                        .where("_id=?", ZeoContract.HeadbandAssert.getId(uri) + "");
            }
            case HEADBAND_RESETS: {
                return builder.table("headband_resets");
            }
            case HEADBAND_RESETS_ID: {
                return builder.table("headband_resets")
                        .where("_id=?", ZeoContract.HeadbandReset.getId(uri) + "");
            }
            case SLEEP_EVENTS: {
                return builder.table("sleep_events");
            }
            case SLEEP_EVENTS_ID: {
                // Index 1 of "sleep_events/N" is the event id N, used as the bound argument.
                return builder.table("sleep_events")
                        .where("_id=?", uri.getPathSegments().get(1));
            }
            case SLEEP_EVENTS_ID_ACTIGRAPHY_RECORDS: {
                return builder.table("actigraphy_records")
                        .where("sleep_event_id=?", uri.getPathSegments().get(1));
            }
            case SLEEP_EVENTS_ID_SLEEP_RECORDS: {
                return builder.table("sleep_records")
                        .where("sleep_event_id=?", uri.getPathSegments().get(1));
            }
            case SLEEP_EVENTS_ACTIVE: {
                // Sleep events that ended within the tentative idle time are still active.
                long sleepEventTimeout = ZeoContract.SleepEvent.TENTATIVE_IDLE_MSEC;
                // An event counts as active when its end_timestamp is no older than the idle span;
                // e.g. if now were 10,000 and the span 3,000, events ending at or after 7,000
                // match.
                long cutOff = System.currentTimeMillis() - sleepEventTimeout;
                return builder.table("sleep_events")
                        .where("end_timestamp>=?", cutOff + "");
            }
            case MERGED_RECORDS: {
                // Projects both record tables onto shared column names, marking sleep records with
                // type 0 and actigraphy records with type 1; actigraphy rows get a NULL score and
                // their magnitudes appear as display_hypnogram. UNION drops rows that are
                // identical in every column.
                return builder.table("(select start_of_night as start_of_night,zq_score as score,"
                        + "display_hypnogram as display_hypnogram,total_z as total_sleep,0 as type,_id,created_on,updated_on"
                        + " from sleep_records"
                        + " union select start_of_night as start_of_night,NULL as score,"
                        + "magnitudes as display_hypnogram,total_rest as total_sleep,1 as type,_id,created_on,updated_on"
                        + " from actigraphy_records)");
            }
        }

        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    /**
     * These are parameterized subqueries that may be used with the {@link SelectionBuilder}. For example using
     * SelectionBuilder.map will perform a parameterized subquery when querying data.
     */
    private static final String SIMPLE_MERGED = "(select start_of_night as merged_start_of_night,"
            + "\"sleep_records\" as merged_type"
            + " from sleep_records"
            + " union select start_of_night as merged_start_of_night,"
            + "\"actigraphy_records\" as merged_type"
            + " from actigraphy_records)";
    /**
     * Correlated subquery giving the nearest earlier record of either type as
     * "type/start_of_night"; e.g. with an actigraphy record at 90 and a sleep record at 100, the
     * row at 100 gets "actigraphy_records/90". Rows with no earlier record get NULL.
     */
    private static final String PREVIOUS_QUERY = "(select merged_type||\"/\"||merged_start_of_night"
            + " from " + SIMPLE_MERGED
            + " where merged_start_of_night<start_of_night"
            + " order by merged_start_of_night desc limit 1)";
    /**
     * Mirror of the previous subquery using the next larger start_of_night; an equal
     * start_of_night in the other table is neither previous nor next.
     */
    private static final String NEXT_QUERY = "(select merged_type||\"/\"||merged_start_of_night"
            + " from " + SIMPLE_MERGED
            + " where merged_start_of_night>start_of_night"
            + " order by merged_start_of_night asc limit 1)";
    /**
     * Produces the same "type/start_of_night" string for every merged row, without the neighbour
     * filtering.
     */
    private static final String RELATIVE_URI_MERGED = "select merged_type||\"/\"||merged_start_of_night"
            + " from " + SIMPLE_MERGED;


    /**
     * Given a {@link Uri} matching the pattern first/last, retrieve the correct order string
     * that depends on which row should appear first in the table.
     * @param uri
     */
    private String getOrderString(Uri uri) {
        // Result is spliced into derived-table SQL by buildSimpleSelection, so each returned
        // string begins with a space to separate it from the preceding text.
        final int match  = URI_MATCHER.match(uri);
        switch(match) {
            case SLEEP_RECORDS_LAST_N:
            case SLEEP_RECORDS_LAST:
            case ACTIGRAPHY_RECORDS_LAST_N:
            case ACTIGRAPHY_RECORDS_LAST:
            case HEADBANDS_ID_LATEST_SLEEP_RECORD:
                // Descending order puts the newest start_of_night first, so a following LIMIT
                // picks the last or latest records.
                return " order by start_of_night desc ";
            case SLEEP_RECORDS_FIRST:
            case SLEEP_RECORDS_FIRST_N:
            case ACTIGRAPHY_RECORDS_FIRST_N:
            case ACTIGRAPHY_RECORDS_FIRST:
                return " order by start_of_night asc ";
            case HEADBANDS_BT_ADDRESS:
                return " order by bluetooth_address asc ";
            case ALARMS:
            case ALARMS_EARLIEST:
                return " ORDER BY alarm_timestamp ASC";
            case ALARMS_EARLIEST_SMART_WAKE:
                return " ORDER BY alarm_timestamp ASC";
            case SLEEP_EVENTS_ACTIVE:
                return " ORDER BY start_timestamp DESC ";
            case ALARM_EVENTS:
                return " ORDER BY alarm_timestamp DESC";
            case ALARM_SNOOZE_EVENTS:
                return " ORDER BY alarm_snooze_timestamp DESC";
            case ALARM_TIMEOUT_EVENTS:
                return " ORDER BY alarm_timeout_timestamp DESC";
            case SLEEP_EVENTS:
                return " ORDER BY start_timestamp DESC";
        }
        // Codes without an ordering rule get an empty string, leaving the subquery unordered.
        return "";
    }

    /**
     * Given a {@link Uri} matching the pattern get unique item, retrieve a limit string
     * that helps get the right record from the table.
     * @param uri
     */
    private String getLimitString(Uri uri) {
        // Pairs with getOrderString: the limit is applied after the ordering inside the same
        // derived table.
        final int match = URI_MATCHER.match(uri);
        switch(match) {
            case SLEEP_RECORDS_FIRST:
            case SLEEP_RECORDS_LAST:
            case ACTIGRAPHY_RECORDS_FIRST:
            case ACTIGRAPHY_RECORDS_LAST:
            case ALARMS_EARLIEST_SMART_WAKE:
            case ALARMS_EARLIEST:
            case HEADBANDS_ID_LATEST_SLEEP_RECORD:
            case SLEEP_EVENTS_ACTIVE:
                return " LIMIT 1 ";
            case SLEEP_RECORDS_FIRST_N:
            case SLEEP_RECORDS_LAST_N:
            case ACTIGRAPHY_RECORDS_FIRST_N:
            case ACTIGRAPHY_RECORDS_LAST_N:
                // For "sleep_records/last/5" segment index 2 is "5", giving " LIMIT 5"; the
                // segment is numeric because the pattern used "#".
                return " LIMIT " + uri.getPathSegments().get(2);
        }
        return "";
    }

    /**
     * Finds a sleep event covering the given timestamp. Returns the sleep event id,
     * or -1 if none was found.
     */
    static long sleepEventFind(SQLiteDatabase db, long timestamp) {
        // The same string is bound to both placeholders, once for each bound of the covering
        // range.
        final String timestampString = Long.toString(timestamp);
        // Matches events whose range includes the timestamp at both ends; e.g. an event from 100
        // to 200 matches timestamps 100, 150 and 200.
        EnhancedCursor c = new EnhancedCursor(db.query("sleep_events",
                new String[]{ "_id" },
                "start_timestamp <= ? AND ? <= end_timestamp",
                new String[]{ timestampString, timestampString }, null, null, null));
        long sleepEventId = -1;
        // When several events cover the timestamp, the first row returned is used; the query
        // specifies no order.
        if (c.moveToFirst()) {
            // We have a sleep event id.
            sleepEventId = c.getLong("_id");
        }
        // The cursor is closed before returning so no database cursor is left open.
        c.close();
        return sleepEventId;
    }

    /**
     * Inserts a new sleep event based on the sleep record content values.
     */
    static long sleepEventInsert(SQLiteDatabase db, ContentValues recordValues) {
        // Builds a new event spanning the record's start_of_night to end_of_night, stamped with
        // the current time.
        ContentValues sleepEventVals = new ContentValues();
        // Falls back to the device's default zone ID when the record has no timezone.
        sleepEventVals.put("timezone",
                recordValues.getAsString("timezone") != null
                        ? recordValues.getAsString("timezone")
                        : TimeZone.getDefault().getID());
        // start_of_night must be present, since a null cannot be unboxed into a long.
        long timestamp = recordValues.getAsLong("start_of_night");
        sleepEventVals.put("start_timestamp", timestamp);
        // Without end_of_night the event starts and ends at the same instant; e.g. start 1000
        // gives start_timestamp and end_timestamp both 1000.
        if (recordValues.getAsLong("end_of_night") != null) {
            timestamp = recordValues.getAsLong("end_of_night");
        }
        sleepEventVals.put("end_timestamp", timestamp);
        final long now = System.currentTimeMillis();
        sleepEventVals.put("created_on", now);
        sleepEventVals.put("updated_on", now);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails; the callers in insert
        // store that value as sleep_event_id.
        return db.insert("sleep_events", null, sleepEventVals);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete maps the URI exactly as update does, with no alias.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri, "");
        // The caller's selection narrows the URI-derived clause; the result is the count of
        // deleted rows.
        int retVal = builder.where(selection, selectionArgs).delete(db);
        // A single notification on the base URI is sent for every delete, whatever table was
        // touched.
        getContext().getContentResolver().notifyChange(ZeoContract.BASE_CONTENT_URI, null);
        return retVal;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Each operation calls back into this provider, so its inserts, updates and deletes share
        // the transaction opened on this database.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Operations between begin and end commit together, or are rolled back together if any of
        // them throws.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // The results array and index are passed so an operation can use ids produced by
                // earlier operations in the same batch.
                results[i] = operations.get(i).apply(this, results, i); 
            }
            // Only reached when every operation returned; an exception skips it so endTransaction
            // rolls back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on success and on failure, ending the transaction opened above.
            db.endTransaction();
        }
    }
}
