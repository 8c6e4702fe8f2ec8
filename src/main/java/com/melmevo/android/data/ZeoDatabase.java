/*
 * Defines and migrates the SQLite schema behind the app's sleep, alarm and headband data, through
 * Android's SQLiteOpenHelper. The helper calls onCreate to build all ten tables in a fresh
 * database, calls onUpgrade when the stored version is below DATABASE_VERSION, and then calls
 * onOpen on every open. Child tables point at sleep_events or headbands with cascading foreign
 * keys, and onOpen turns on their enforcement. onUpgrade steps through the upgradeToVersionN
 * methods in order and falls back to dropping and recreating every table if any step throws.
 */
package com.melmevo.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melmevo.android.Log;

public class ZeoDatabase extends SQLiteOpenHelper {

    private static final String TAG = ZeoDatabase.class.getSimpleName();
    /**
     * File name the helper creates and opens in the app's database directory.
     */
    private static final String DATABASE_NAME = "zeo.db";

    /**
     * Raising this makes the helper call onUpgrade with the old value, so each bump needs a
     * matching upgradeToVersionN step, a branch in the onUpgrade chain and the same change in
     * onCreate, which must always build the newest schema directly.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Table names shared by onCreate, dropTables and the upgrade steps, so a table is renamed in
     * one place.
     */
    public interface Tables {
        String ACTIGRAPHY_RECORDS = "actigraphy_records";

        String ALARMS = "alarms";
        String ALARM_ALERT_EVENTS = "alarm_alert_events";
        String ALARM_SNOOZE_EVENTS = "alarm_snooze_events";
        String ALARM_TIMEOUT_EVENTS = "alarm_timeout_events";

        String HEADBANDS = "headbands";
        String HEADBAND_ASSERTS = "headband_asserts";
        String HEADBAND_RESETS = "headband_resets";

        String SLEEP_EVENTS = "sleep_events";
        String SLEEP_RECORDS = "sleep_records";
    }

    /**
     * SQL fragments added after a column type or after a FOREIGN KEY column list; the table names
     * are written out here and must stay equal to the matching Tables values.
     */
    private interface References {
        String HEADBAND_ID = "REFERENCES headbands(_id)";
        String SLEEP_EVENT_ID = "REFERENCES sleep_events(_id)";
    }

    /**
     * A null cursor factory selects the default cursors; the database file is only created or
     * upgraded when a readable or writable database is first requested.
     */
    public ZeoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (start_of_night) makes a second row with the same start_of_night a constraint
        // conflict, and deleting a sleep_events row removes its rows here once foreign keys are
        // on; headband_id may be NULL and has no ON DELETE action, so the default NO ACTION
        // applies.
        db.execSQL("CREATE TABLE " + Tables.ACTIGRAPHY_RECORDS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "headband_id INTEGER " + References.HEADBAND_ID + ","
            + "sleep_event_id INTEGER NOT NULL,"
            + "created_on INTEGER NOT NULL,"
            + "updated_on INTEGER NOT NULL,"
            + "uploaded_on INTEGER,"
            + "start_of_night INTEGER,"
            + "end_of_night INTEGER,"
            + "magnitudes BLOB,"
            + "restless_time INTEGER,"
            + "times_disrupted INTEGER,"
            + "total_rest INTEGER,"
            + "UNIQUE (start_of_night),"
            + "FOREIGN KEY(sleep_event_id) "
            + References.SLEEP_EVENT_ID
            + " ON DELETE CASCADE ON UPDATE CASCADE"
            + ")");

        // Alarms reference no other table; alarm_vibrate is NOT NULL with no default, so every
        // insert has to supply it, and BOOLEAN columns hold SQLite integers.
        db.execSQL("CREATE TABLE " + Tables.ALARMS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_on INTEGER NOT NULL,"
            + "updated_on INTEGER NOT NULL,"
            + "alarm_hour INTEGER NOT NULL,"
            + "alarm_minute INTEGER NOT NULL,"
            + "alarm_days_of_week INTEGER,"
            + "alarm_timestamp INTEGER,"
            + "last_alert_timestamp INTEGER,"
            + "alarm_enabled BOOLEAN,"
            + "alarm_audio TEXT,"
            + "alarm_smart_wake BOOLEAN,"
            + "alarm_wake_window INTEGER,"
            + "alarm_snooze_duration INTEGER,"
            + "alarm_timeout INTEGER,"
            + "alarm_vibrate BOOLEAN NOT NULL,"
            + "alarm_message TEXT"
            + ")");

        // sleep_event_id is nullable here, and a NULL value skips the foreign key check, so alert
        // events can exist without a sleep event; with a value, deleting that sleep event deletes
        // the row.
        db.execSQL("CREATE TABLE " + Tables.ALARM_ALERT_EVENTS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_on INTEGER NOT NULL,"
            + "updated_on INTEGER NOT NULL,"
            + "sleep_event_id INTEGER,"
            + "alarm_ring_reason INTEGER,"
            + "smart_wake BOOLEAN,"
            + "alarm_timestamp INTEGER,"
            + "wake_tone INTEGER,"
            + "wake_window INTEGER,"
            + "FOREIGN KEY (sleep_event_id) "
            + References.SLEEP_EVENT_ID
            + " ON DELETE CASCADE ON UPDATE CASCADE"
            + ")");

        // Same layout and cascade rule as the alert events, with snooze duration and timestamp as
        // the payload.
        db.execSQL("CREATE TABLE " + Tables.ALARM_SNOOZE_EVENTS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_on INTEGER NOT NULL,"
            + "updated_on INTEGER NOT NULL,"
            + "sleep_event_id INTEGER,"
            + "alarm_snooze_duration INTEGER,"
            + "alarm_snooze_timestamp INTEGER,"
            + "FOREIGN KEY (sleep_event_id) "
            + References.SLEEP_EVENT_ID
            + " ON DELETE CASCADE ON UPDATE CASCADE"
            + ")");

        // Same layout and cascade rule again, with timeout duration and timestamp as the payload.
        db.execSQL("CREATE TABLE " + Tables.ALARM_TIMEOUT_EVENTS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_on INTEGER NOT NULL,"
            + "updated_on INTEGER NOT NULL,"
            + "sleep_event_id INTEGER,"
            + "alarm_timeout_duration INTEGER,"
            + "alarm_timeout_timestamp INTEGER,"
            + "FOREIGN KEY (sleep_event_id) "
            + References.SLEEP_EVENT_ID
            + " ON DELETE CASCADE ON UPDATE CASCADE"
            + ")");

        // One row per bluetooth_address because of the UNIQUE constraint; timestamps default to 0
        // and the need_clock_offset and need_time_sync flags default to 1, so a newly inserted
        // headband starts with both set.
        db.execSQL("CREATE TABLE " + Tables.HEADBANDS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_on INTEGER NOT NULL,"
            + "updated_on INTEGER NOT NULL,"
            + "active_forced BOOLEAN,"
            + "algorithm_mode INTEGER DEFAULT -1,"
            + "bluetooth_address TEXT NOT NULL,"
            + "bluetooth_friendly_name TEXT,"
            + "bluetooth_locked BOOLEAN,"
            + "bonded BOOLEAN DEFAULT 1,"
            + "clock_offset INTEGER DEFAULT 0,"
            + "connected BOOLEAN,"
            + "demo_mode BOOLEAN,"
            + "docked BOOLEAN,"
            + "flash_calibration_updates INTEGER,"
            + "flash_saved_data_updates INTEGER,"
            + "flash_sleep_backup_updates INTEGER,"
            + "hardware_version TEXT,"
            + "last_alarm_reason INTEGER,"
            + "last_battery_died_timestamp INTEGER DEFAULT 0,"
            + "last_bond_timestamp INTEGER DEFAULT 0,"
            + "last_connected_timestamp INTEGER DEFAULT 0,"
            + "last_disconneted_timestamp INTEGER DEFAULT 0,"
            + "last_docked_timestamp INTEGER DEFAULT 0,"
            + "last_factory_reset_timestamp INTEGER DEFAULT 0,"
            + "last_offhead_timestamp INTEGER DEFAULT 0,"
            + "last_onhead_timestamp INTEGER DEFAULT 0,"
            + "last_sensor_use_reset INTEGER DEFAULT 0,"
            + "last_unbond_timestamp INTEGER DEFAULT 0,"
            + "last_undocked_timestamp INTEGER DEFAULT 0,"
            + "model TEXT,"
            + "need_clock_offset BOOLEAN DEFAULT 1,"
            + "need_time_sync BOOLEAN DEFAULT 1,"
            + "on_head BOOLEAN,"
            + "requires_pin BOOLEAN,"
            + "sensor_used INTEGER,"
            + "serial TEXT,"
            + "software_version TEXT,"
            + "voltage INTEGER,"
            + "voltage_status INTEGER,"
            + "was_charged BOOLEAN,"
            + "UNIQUE (bluetooth_address)"
            + ")");

        // headband_id is NOT NULL, so each assert belongs to a headband and is deleted with it;
        // UNIQUE (created_on) covers the whole table, not each headband.
        db.execSQL("CREATE TABLE " + Tables.HEADBAND_ASSERTS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "headband_id INTEGER NOT NULL,"
            + "created_on INTEGER NOT NULL,"
            + "updated_on INTEGER NOT NULL,"
            + "assert_function TEXT,"
            + "assert_line INTEGER,"
            + "UNIQUE (created_on)"
            + "FOREIGN KEY (headband_id) "
            + References.HEADBAND_ID + " ON DELETE CASCADE ON UPDATE CASCADE"
            + ")");

        // Same ownership and uniqueness rules as headband_asserts; reset_cause and reset_count
        // have no default and must be given on insert.
        db.execSQL("CREATE TABLE " + Tables.HEADBAND_RESETS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "headband_id INTEGER NOT NULL,"
            + "created_on INTEGER NOT NULL,"
            + "updated_on INTEGER NOT NULL,"
            + "reset_cause INTEGER NOT NULL,"
            + "reset_count INTEGER NOT NULL,"
            + "UNIQUE (created_on)"
            + "FOREIGN KEY (headband_id) "
            + References.HEADBAND_ID + " ON DELETE CASCADE ON UPDATE CASCADE"
            + ")");

        // Parent of every sleep_event_id reference; other tables above name it before it exists,
        // which SQLite allows because foreign keys are only resolved when rows change.
        db.execSQL("CREATE TABLE " + Tables.SLEEP_EVENTS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "created_on INTEGER NOT NULL,"
            + "updated_on INTEGER NOT NULL,"
            + "timezone TEXT,"
            + "start_timestamp INTEGER NOT NULL,"
            + "end_timestamp INTEGER,"
            + "UNIQUE (start_timestamp)"
            + ")");

        // start_of_night, start_of_night_melmevo, start_of_night_orig and localized_start_of_night
        // are NOT NULL without defaults, so inserts must supply all four; hidden, source and
        // end_reason fall back to 0.
        db.execSQL("CREATE TABLE " + Tables.SLEEP_RECORDS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "headband_id INTEGER " + References.HEADBAND_ID + ","
            + "sleep_event_id INTEGER NOT NULL,"
            + "created_on INTEGER NOT NULL,"
            + "updated_on INTEGER NOT NULL,"
            + "uploaded_on INTEGER,"
            + "timezone TEXT,"
            + "clock_offset INTEGER DEFAULT 0,"
            + "localized_start_of_night INTEGER NOT NULL,"
            + "hidden BOOLEAN DEFAULT 0, "
            + "source INTEGER DEFAULT 0,"
            + "awakenings INTEGER,"
            + "base_hypnogram BLOB,"
            + "base_hypnogram_count INTEGER,"
            + "deep_sum INTEGER,"
            + "display_hypnogram BLOB,"
            + "display_hypnogram_count INTEGER,"
            + "display_hypnogram_forced_index INTEGER,"
            + "display_hypnogram_forced_stage INTEGER,"
            + "display_hypnogram_start_time INTEGER,"
            + "end_of_night INTEGER,"
            + "end_reason INTEGER DEFAULT 0,"
            + "insufficient_data INTEGER,"
            + "insufficient_data_start_time INTEGER,"
            + "light_changed_to_deep INTEGER,"
            + "sleep_rating INTEGER,"
            + "sleep_valid INTEGER,"
            + "start_of_night INTEGER NOT NULL,"
            + "start_of_night_melmevo INTEGER NOT NULL,"
            + "start_of_night_orig INTEGER NOT NULL,"
            + "time_in_deep INTEGER,"
            + "time_in_light INTEGER,"
            + "time_in_rem INTEGER,"
            + "time_in_wake INTEGER,"
            + "time_to_z INTEGER,"
            + "total_z INTEGER,"
            + "valid INTEGER,"
            + "valid_for_history INTEGER,"
            + "voltage_battery INTEGER,"
            + "wake_tone INTEGER,"
            + "wake_window INTEGER,"
            + "zeo_wake_on INTEGER,"
            + "zq_score INTEGER,"
            + "UNIQUE (start_of_night),"
            + "FOREIGN KEY(sleep_event_id) "
            + References.SLEEP_EVENT_ID
            + " ON DELETE CASCADE ON UPDATE CASCADE"
            + ")");
    }

    /**
     * SQLiteOpenHelper runs this after onCreate or onUpgrade, so schema creation and data
     * migrations run without foreign key enforcement.
     */
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite starts each connection with foreign keys off, so the cascades declared in
        // onCreate only act on connections opened writable here.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The log line states the chain's start and end versions before any step runs.
        Log.i(TAG, "Upgrading DB from version " + oldVersion + " to " + newVersion);

        // Each branch bumps oldVersion so the following ifs also match, which runs every step from
        // the stored version to 6; for example a stored version of 3 runs upgradeToVersion4, 5 and
        // 6 in that order.
        try {
            if (oldVersion == 1) {
                upgradeToVersion2(db);
                oldVersion++;
            }

            if (oldVersion == 2) {
                upgradeToVersion3(db);
                oldVersion++;
            }

            if (oldVersion == 3) {
                upgradeToVersion4(db);
                oldVersion++;
            }

            if (oldVersion == 4) {
                upgradeToVersion5(db);
                oldVersion++;
            }

            if (oldVersion == 5) {
                upgradeToVersion6(db);
                oldVersion++;
            }

        } catch (SQLiteException exception) {
            // Any SQL failure in a step discards the whole schema and all stored rows, and a fresh
            // onCreate schema takes their place; the helper then records newVersion as usual.
            Log.e(TAG, "Failure to upgrade database.", exception);
            dropTables(db);
            onCreate(db);
        }
    }

    /**
     * IF EXISTS lets this run against a partly migrated or partly created schema without failing
     * on absent tables.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ACTIGRAPHY_RECORDS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ALARMS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ALARM_ALERT_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ALARM_SNOOZE_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ALARM_TIMEOUT_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.HEADBANDS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.HEADBAND_ASSERTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.HEADBAND_RESETS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SLEEP_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SLEEP_RECORDS);
    }

    /**
     * Kept as an empty step so the chain in onUpgrade still advances a version-1 database to
     * version 2.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        // No schema changes.
    }

    /**
     * Existing headband rows read the new flags as the default 1; the new sleep_records column has
     * no NOT NULL because SQLite's ADD COLUMN rejects NOT NULL without a non-null default, so
     * older rows hold NULL there.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
        // adding need_clock_offset and need_time_sync columns to headbands table
        // and start_of_night_orig column to sleep_records table
        db.execSQL("ALTER TABLE " + Tables.HEADBANDS + " ADD COLUMN need_clock_offset BOOLEAN DEFAULT 1;");
        db.execSQL("ALTER TABLE " + Tables.HEADBANDS + " ADD COLUMN need_time_sync BOOLEAN DEFAULT 1;");
        db.execSQL("ALTER TABLE " + Tables.SLEEP_RECORDS + " ADD COLUMN start_of_night_orig INTEGER;");
    }

    /**
     * All seven columns are added nullable, so sleep records from before this step read NULL for
     * each of them.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + Tables.SLEEP_RECORDS + " ADD COLUMN deep_sum INTEGER;");
        db.execSQL("ALTER TABLE " + Tables.SLEEP_RECORDS + " ADD COLUMN insufficient_data INTEGER;");
        db.execSQL("ALTER TABLE " + Tables.SLEEP_RECORDS + " ADD COLUMN insufficient_data_start_time INTEGER;");
        db.execSQL("ALTER TABLE " + Tables.SLEEP_RECORDS + " ADD COLUMN light_changed_to_deep INTEGER;");
        db.execSQL("ALTER TABLE " + Tables.SLEEP_RECORDS + " ADD COLUMN valid INTEGER;");
        db.execSQL("ALTER TABLE " + Tables.SLEEP_RECORDS + " ADD COLUMN valid_for_history INTEGER;");
        db.execSQL("ALTER TABLE " + Tables.SLEEP_RECORDS + " ADD COLUMN voltage_battery INTEGER;");
    }

    /**
     * The new column is filled from localized_start_of_night with SQLite integer division, so a
     * stored 1234567 becomes 1234; rows where that source is NULL get NULL.
     */
    private void upgradeToVersion5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + Tables.SLEEP_RECORDS + " ADD COLUMN start_of_night_melmevo INTEGER;");
        db.execSQL("UPDATE " + Tables.SLEEP_RECORDS + " SET start_of_night_melmevo = "
            + "localized_start_of_night / 1000");
    }

    private void upgradeToVersion6(SQLiteDatabase db) {
        // Order matters. Every row is reset to the primary source first, and then rows whose
        // timezone is 'UTC' are set to remote. Rows with any other timezone, or a NULL one, stay
        // primary.
        db.execSQL("UPDATE " + Tables.SLEEP_RECORDS + " SET source = " + Integer.toString(ZeoContract.SleepRecord.SOURCE_PRIMARY));
        // SQLite compares text with binary collation by default, so only the exact value 'UTC'
        // matches; 'utc' or 'Etc/UTC' stay primary.
        db.execSQL("UPDATE " + Tables.SLEEP_RECORDS + " SET source = " + Integer.toString(ZeoContract.SleepRecord.SOURCE_REMOTE)
            + " WHERE timezone = 'UTC'");
    }

}
