/*
 * Builds a fixed-layout binary record for one stored sleep session and serializes it
 * little-endian, either into a caller's buffer or into a file. The constructor gathers everything
 * up front: the sleep record row, its alarm, snooze, headband and assert rows from the content
 * provider, and event times the broadcast receiver saved in shared preferences. It shifts most
 * timestamps into the record's time zone. Calling finalizeRecord() before save() or write() fills
 * the CRC field; otherwise that field is serialized as 0. The field order in write() defines the
 * layout, so any change there moves every later field.
 */
package com.melmevo.android.upload;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melmevo.android.Log;
import com.melmevo.android.data.EnhancedCursor;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.headband.Hypnogram;
import com.melmevo.zeo.utility.Crc;
import com.melmevo.zeo.utility.EnhancedByteBuffer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TimeZone;

public class ZeoUploadRecord {
		private static final String TAG = ZeoUploadRecord.class.getSimpleName();
		public final static int VERSION_SIZE = 2;
	    public final static int IDENTIFIER_SIZE = 6;
	    /**
	     * The header is the 6-byte identifier plus the 2-byte version, 8 bytes in all, matching
	     * the first two values write() emits.
	     */
	    public final static int HEADER_SIZE = VERSION_SIZE + IDENTIFIER_SIZE;
	    /**
	     * The constructor copies this into mIdentifier, and write() emits it first; its length
	     * must not exceed IDENTIFIER_SIZE or the arraycopy throws.
	     */
	    public final static byte[] IDENTIFIER = {83, 76, 69, 69, 80, 0};


	    public final static int WAKE_MUSIC_DUO = 0;
	    public final static int WAKE_MUSIC_FOREST = 1;
	    public final static int WAKE_MUSIC_SUNRISE = 2;
	    public final static int WAKE_MUSIC_MEADOW = 3;
	    public final static int WAKE_MUSIC_DAYBREAK = 4;

	    public final static int CLOCK_MODE_MILITARY = 0;
	    public final static int CLOCK_MODE_12_HOUR = 1;

	    public final static int ZEO_REC_REASON_TENTATIVE_NIGHT_END = 0;
	    public final static int ZEO_REC_REASON_NIGHT_END = 1;
	    public final static int ZEO_REC_REASON_ALARM_OFF = 2;
	    public final static int ZEO_REC_REASON_CARD_INSERT = 3;
	    public final static int ZEO_REC_REASON_24_HOUR_UPDATE = 4;
	    public final static int ZEO_REC_REASON_SLEEP_RATED = 5;

	    public final static int ZEO_REC_VERSION = 22;

	    public final static int ZEO_REC_HEADBAND_STATUS_SIZE = 36;

	    public final static int ZEO_REC_HEADBAND_RSSI_SIZE = 144;
	    public final static int ZEO_REC_HEADBAND_PACKETS_SIZE = 144;
	    public final static int ZEO_REC_HEADBAND_IMPEDANCE_SIZE = 144;

	    /**
	     * These counts size the timestamp arrays that write() emits, so changing one changes the
	     * record layout.
	     */
	    public final static int ZEO_REC_EVENTS_SAVED = 4;
	    public final static int ZEO_REC_ALARM_EVENTS_SAVED = 2;
	    public final static int ZEO_REC_SNOOZE_EVENTS_SAVED = 9;
	    public final static int ZEO_REC_HEADBAND_AVERAGING_TIME = 600;

	    /**
	     * Capacity of the buffers that finalizeRecord() and save() serialize into, and the byte
	     * count the CRC covers.
	     */
	    public final static int ZEO_REC_SAVE_DATA_SIZE = 1680;
	    public final static int ZEO_REC_RECORD_IDENTIFIER_SIZE=6;

	    public final static int DEBUG_ASSERT_NAME_MAX=20;

	    /**
	     * Headband id kept when there is no headband row, no serial, or a serial that fails to
	     * parse; it equals 1 << 20.
	     */
	    public final static int HEADBAND_ID_FAILSAFE=0x100000;

	    private int mVersion;
	    private String mAssertFunctionName;
	    private int mCrc;
	    private long mAssertLineNumber;
	    /**
	     * The constructor sets only index 0 of the four-slot alarm-change and RTC-change arrays,
	     * so the remaining slots are written as 0.
	     */
	    private long[] mAlarmChange = new long[ZEO_REC_EVENTS_SAVED];
	    private long[] mAlarmChangeValue = new long[ZEO_REC_EVENTS_SAVED];
	    private long mAirplaneOff;
	    private long mAirplaneOn;
	    private boolean mAirplaneMode;
	    private long[] mAlarmRing = new long[ZEO_REC_ALARM_EVENTS_SAVED];
	    private long[] mAlarmSnooze = new long[ZEO_REC_SNOOZE_EVENTS_SAVED];
	    private long mAlarmOff;
	    private short[] mHeadbandImpedance = new short[ZEO_REC_HEADBAND_IMPEDANCE_SIZE];
	    private short[] mHeadbandPackets = new short[ZEO_REC_HEADBAND_PACKETS_SIZE];
	    private byte[] mHeadbandRssi = new byte[ZEO_REC_HEADBAND_RSSI_SIZE];
	    private short[] mHeadbandStatus = new short[ZEO_REC_HEADBAND_STATUS_SIZE];
	    private long mCurrentTime;
	    private int mAlarmReason;
	    private byte[] mIdentifier = new byte[IDENTIFIER_SIZE];
	    private int mClockMode;
	    private long mSensorLifeReset;
	    private long[] mRtcChange = new long[ZEO_REC_EVENTS_SAVED];
	    private long[] mRtcChangeValue = new long[ZEO_REC_EVENTS_SAVED];
	    private int mIdHw;
	    private int mIdSw;
	    private long mFactoryReset;
	    private int mWriteReason;
	    private int mWakeTone;
	    private int mBacklight;
	    private boolean mZeoWakeOn;
	    private int mWakeWindow;
	    private boolean mWatchdogReset;
	    private long mSleepStatReset;
	    private int mSnoozeTime;
	    private short mSleepRating;
	    private int mAwakenings;
	    private int mAwakeningsAverage;
	    private int mTimeInDeep;
	    private int mTimeInDeepAverage;
	    private int mTimeInDeepBest;
	    private int mTimeInLight;
	    private int mTimeInLightAverage;
	    private int mTimeInRem;
	    private int mTimeInRemAverage;
	    private int mTimeInRemBest;
	    private int mTimeInWake;
	    private int mTimeInWakeAverage;
	    private int mTimeToZ;
	    private int mTimeToZAverage;
	    private int mTotalZ;
	    private int mTotalZAverage;
	    private int mTotalZBest;
	    private boolean mSleepValid;
	    private int mZqScore;
	    private int mZqScoreAverage;
	    private int mZqScoreBest;
	    private long mStartOfNightMelmevo;
	    private long mBaseHypnogramCount;
	    /**
	     * Holds one stage value per entry; write() packs two entries into each byte.
	     */
	    private byte[] mBaseHypnogram = new byte[Hypnogram.HYP_BASE_LENGTH];
	    private long mEndOfNight;
	    private long mDisplayHypnogramStartTime;
	    private int mDisplayHypnogramForcedIndex;
	    private int mDisplayHypnogramForcedStage;
	    long mHeadbandId;
	    /**
	     * If the sleep record id matches no row, the constructor logs and returns early, leaving
	     * only the identifier and version set and every other field at its default, so the object
	     * can still be serialized.
	     */
	    public ZeoUploadRecord(Context context, long sleepRecordId) {
	    	final ContentResolver cr = context.getContentResolver();
	    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context
	        		.getApplicationContext());
	        // Copies exactly IDENTIFIER_SIZE bytes, the length of mIdentifier.
	        System.arraycopy(IDENTIFIER, 0, mIdentifier, 0, IDENTIFIER.length);
	        mVersion = ZEO_REC_VERSION;

	        // The sleep record row supplies the event id, time zone, headband id and all sleep
	        // statistics; it stays open until the end of the constructor.
	        EnhancedCursor srCursor = new EnhancedCursor(cr.query(ZeoContract.SleepRecord.buildUri(sleepRecordId), 
	        		null, null, null, null));
	        if(!srCursor.moveToFirst()) {
	        	Log.e(TAG, "Aborting, could not recover sleep record.");
	        	srCursor.close();
	        	return;
	        }
	        long sleepEventId  = srCursor.getLong("sleep_event_id");
	        // Event times are shifted by the time zone stored with the record rather than the
	        // device zone; an unrecognized id yields GMT from TimeZone.getTimeZone.
	        TimeZone tz = TimeZone.getTimeZone(srCursor.getString("timezone"));

	        // The only timestamp shifted by the device's current zone instead of the record's.
	        mCurrentTime = adjustTimestamp(System.currentTimeMillis(), TimeZone.getDefault());

	        /* Airplane mode */
	        mAirplaneMode = false;
	        // Preferences default to 0 when no broadcast has been seen, and adjustTimestamp keeps
	        // 0 as 0; the airplane-mode flag is always written as false.
	        mAirplaneOff = adjustTimestamp(prefs.getLong(DataUpload.PREF_LAST_AIRPLANE_OFF, 0), tz);
	        mAirplaneOn = adjustTimestamp(prefs.getLong(DataUpload.PREF_LAST_AIRPLANE_ON, 0), tz);

	        /* Alarm Change */
	        mAlarmChange[0] = adjustTimestamp(prefs.getLong(DataUpload.PREF_LAST_ALARM_CHANGE, 0), tz);
	        // Alarm change time and value come only from preferences, and both fill slot 0.
	        mAlarmChangeValue[0] = adjustTimestamp(prefs.getLong(DataUpload.PREF_LAST_ALARM_CHANGE_VALUE, 0),tz);

	        // Rows are sorted newest first, so the first row gives the latest alarm timeout and
	        // the other rows are ignored.
	        EnhancedCursor ateCursor = new EnhancedCursor(cr.query(ZeoContract.AlarmTimeoutEvent.CONTENT_URI,
	        		null, "sleep_event_id ==? ", new String[] { ""+sleepEventId}, "alarm_timeout_timestamp DESC"));
	        if(ateCursor.moveToFirst()) {
	        	mAlarmOff = adjustTimestamp(ateCursor.getLong("alarm_timeout_timestamp"), tz);
	        }
	        ateCursor.close();

	        EnhancedCursor aaeCursor = new EnhancedCursor(cr.query(ZeoContract.AlarmAlertEvent.CONTENT_URI,
	        		null, "sleep_event_id ==? ", new String[] { ""+sleepEventId }, "alarm_timestamp DESC" ));
	        if(aaeCursor.moveToFirst()) {
	        	// Ring reason, wake tone, window and smart-wake flag all come from the newest
	        	// alarm row; write() packs them into bit fields.
	        	mAlarmReason = aaeCursor.getInt("alarm_ring_reason");
	        	mAlarmRing[0] = adjustTimestamp(aaeCursor.getLong("alarm_timestamp"), tz);
	            mWakeTone = aaeCursor.getInt("wake_tone");
	            mWakeWindow = aaeCursor.getInt("wake_window");
	            mZeoWakeOn = aaeCursor.getBoolean("smart_wake");
	        	// With rows sorted newest first, slot 0 gets the latest ring and slot 1 the
	        	// earliest; a single ring fills both slots with the same time.
	        	if (aaeCursor.moveToLast()) {
	        		 mAlarmRing[1] = adjustTimestamp(aaeCursor.getLong("alarm_timestamp"), tz);
	        	}
	        }
	        aaeCursor.close();

	        EnhancedCursor asCursor = new EnhancedCursor(cr.query(ZeoContract.AlarmSnoozeEvent.CONTENT_URI,
	        		null, "sleep_event_id ==? ", new String[] {""+sleepEventId}, "alarm_snooze_timestamp DESC"));
	        if(asCursor.moveToFirst()) {
	        	// Snooze duration comes from the newest row only.
	        	mSnoozeTime = asCursor.getInt("alarm_snooze_duration");
	        	int i = 0;
	        	// Copies at most ZEO_REC_SNOOZE_EVENTS_SAVED timestamps, newest first. The count
	        	// check stops the loop after nine entries even if more rows exist, and unused
	        	// slots stay 0.
	        	do {
	        		mAlarmSnooze[i] = adjustTimestamp(asCursor.getLong("alarm_snooze_timestamp"), tz);
	        		i++;
	        	} while(asCursor.moveToNext() && i < ZEO_REC_SNOOZE_EVENTS_SAVED);
	        }
	        asCursor.close();

	        // Headband
	        EnhancedCursor haCursor = new EnhancedCursor( cr.query(ZeoContract.HeadbandAssert.CONTENT_URI, 
	        		null, null, null, null));
	        // The assert query has no selection, so the first row returned is used whatever its
	        // sleep event.
	        if(haCursor.moveToFirst()) {
	        	mAssertFunctionName = haCursor.getString("assert_function");
	        	mAssertLineNumber = haCursor.getInt("assert_line");
	        }
	        haCursor.close();
	        
	        mFactoryReset = 0;
	        mSensorLifeReset = 0;
	        // These defaults stand when the headband row or its serial is absent.
	        mHeadbandId = HEADBAND_ID_FAILSAFE;
	        Cursor headbandCursor = cr.query(
	        		ContentUris.withAppendedId(ZeoContract.Headband.CONTENT_URI, srCursor.getLong("headband_id")),
	        		new String[] { "last_factory_reset_timestamp", "last_sensor_use_reset", "serial"},
	        		null, null, null);
	        // Columns are read by their position in the projection: factory reset, sensor reset,
	        // then serial.
	        if(headbandCursor.moveToFirst()) {
	        	mFactoryReset = adjustTimestamp(headbandCursor.getLong(0), tz);
	        	mSensorLifeReset = adjustTimestamp(headbandCursor.getLong(1), tz);
	        	String serialStr = headbandCursor.getString(2);
	        	if(serialStr != null) {
	        		try {
		                // A 'G' at index 2 selects the packed form. The three decimal digits after
		                // it give the year, the next five hex digits give the serial, and the id
		                // is the year shifted into bits 20 and up plus the serial. For
		                // "00G0120001F", year 12 and serial 0x1F give 12 * 1048576 + 31 =
		                // 12582943.
		                if(serialStr.startsWith("G",2)) {
		                	int year = Integer.parseInt(serialStr.substring(2+1, 2+1+3));
		                	int serial = Integer.parseInt(serialStr.substring(2+1+3, 2+1+3+5),16);
		                	mHeadbandId = (year << 20) + serial;
		                } else {
		                	// Otherwise the first ten characters are read as a decimal int; values
		                	// over 2147483647 throw NumberFormatException, which leaves the
		                	// failsafe id.
		                	mHeadbandId = Integer.parseInt(serialStr.substring(0,10));
		                }
	        		} catch(NumberFormatException ex) {
	        			Log.w(TAG, "Encountered headband serial: "+serialStr+" that was unable to be parsed.", ex);
	        		}
	        	}
	        }
	        headbandCursor.close();
	        
	        mBacklight = 0;
	        // Reflects the device's 24-hour setting at construction time.
	        mClockMode = (android.text.format.DateFormat.is24HourFormat(context))
	        		? CLOCK_MODE_MILITARY : CLOCK_MODE_12_HOUR;
	        mDisplayHypnogramForcedIndex = 0;
	        mDisplayHypnogramForcedStage = 0;
	        mIdHw = 0;
	        mIdSw = 0;

	        mRtcChange[0] = 0;
	        // Only the value slot is filled, from the key that both clock and time-zone broadcasts
	        // update; mRtcChange[0] stays 0.
	        mRtcChangeValue[0] = adjustTimestamp(prefs.getLong(DataUpload.PREF_LAST_RTC_CHANGE_VALUE, 0), tz);
	        mSleepRating = 0;
	        mSleepStatReset = 0;
	        mWatchdogReset = false;


	        // Every record built here carries the sleep-rated write reason.
	        mWriteReason = ZEO_REC_REASON_SLEEP_RATED;

	        mAwakenings = srCursor.getInt("awakenings");
	        // Only one night is available, so each average and best field repeats that night's own
	        // value.
	        mAwakeningsAverage = mAwakenings;
	        mTimeInDeep = srCursor.getInt("time_in_deep");
	        mTimeInDeepAverage = mTimeInDeep;
	        mTimeInDeepBest = mTimeInDeep;
	        mTimeInLight = srCursor.getInt("time_in_light");
	        mTimeInLightAverage = mTimeInLight;
	        mTimeInRem = srCursor.getInt("time_in_rem");
	        mTimeInRemAverage = mTimeInRem;
	        mTimeInRemBest = mTimeInRem;
	        mTimeInWake = srCursor.getInt("time_in_wake");
	        mTimeInWakeAverage = mTimeInWake;
	        mTimeToZ = srCursor.getInt("time_to_z");
	        mTimeToZAverage = mTimeToZ;
	        mTotalZ = srCursor.getInt("total_z");
	        mTotalZAverage = mTotalZ;
	        mTotalZBest = mTotalZ;
	        mSleepValid = true;
	        mZqScore = srCursor.getInt("zq_score");
	        mZqScoreAverage = mZqScore;
	        mZqScoreBest = mZqScore;

	        // This value is not passed through adjustTimestamp, and it is multiplied by 1000
	        // wherever it meets millisecond values, so it is held in seconds.
	        mStartOfNightMelmevo = srCursor.getLong("start_of_night_melmevo");
	        mBaseHypnogramCount = srCursor.getInt("base_hypnogram_count");
	        
	        byte[] dest = new byte[Hypnogram.HYP_BASE_LENGTH];
	        byte[] baseHypnogram = srCursor.getBlob("base_hypnogram");
	        // Shorter blobs are zero-padded and longer ones cut to HYP_BASE_LENGTH entries, the
	        // count the packing loop in write() expects.
	        System.arraycopy(baseHypnogram, 0, dest, 0, Math.min(baseHypnogram.length, dest.length));
	        mBaseHypnogram = dest;
	        // Holds the stored end_of_night value, in UTC milliseconds before the zone offset is
	        // added.
	        long rawStartOfNight = srCursor.getLong("end_of_night");
	        if(rawStartOfNight == 0) {
	        	Log.v(TAG, "End of night is 0. Attempting to derive end of night.");
	        	// The derived end is the start seconds plus count steps of HYP_BASE_STEP, scaled
	        	// to milliseconds. For example, start 1000 with 10 entries and a step of 30 gives
	        	// 1000 * 1300 = 1300000.
	        	rawStartOfNight = 1000 * (mStartOfNightMelmevo + mBaseHypnogramCount * Hypnogram.HYP_BASE_STEP);
	        } 
	        // Uses getOffset directly instead of adjustTimestamp, so the offset is added even to a
	        // 0 value.
	        mEndOfNight = rawStartOfNight + tz.getOffset(rawStartOfNight); 
	        // This mismatch is only logged, and the record is still built; the comparison is
	        // between the zone-shifted end and the unshifted start.
	        if(mEndOfNight < (mStartOfNightMelmevo * 1000)) {
	        	Log.e(TAG, "End of night was earlier than start of night in upload record.");
	        }
	        long rawDisplayHypnogramStartTime = srCursor.getLong("display_hypnogram_start_time");
	        // A stored start time of 0 is shifted too, since getOffset is applied directly rather
	        // than through adjustTimestamp.
	        mDisplayHypnogramStartTime = rawDisplayHypnogramStartTime + tz.getOffset(rawDisplayHypnogramStartTime);
	
	        srCursor.close();
	    }


	    /**
	     * Zeroes mCrc before serializing so the checksum covers the record with its own CRC field
	     * as 0, and repeated calls give the same value. The CRC-16, seeded with 0, runs over all
	     * ZEO_REC_SAVE_DATA_SIZE bytes, including any tail that write() left unfilled.
	     */
	    public void finalizeRecord() throws IOException {
	        mCrc = 0;
	        EnhancedByteBuffer ebb = new EnhancedByteBuffer(ByteBuffer
	        		.allocate(ZEO_REC_SAVE_DATA_SIZE));
	        write(ebb);
	        // Moves the position back to 0 after write() advanced it, before the buffer goes to
	        // the CRC routine.
	        ebb.position(0);
	        mCrc = Crc.crc16(0, ebb.getByteBuffer(), ZEO_REC_SAVE_DATA_SIZE);
	    }
	    
	    /**
	     * Returns the parsed id, or HEADBAND_ID_FAILSAFE when no usable serial was found.
	     */
	    public long getHeadbandId() {
	    	return mHeadbandId;
	    }
	    
	    /**
	     * Serializes with the current mCrc, which stays 0 unless finalizeRecord() ran first. Each
	     * call replaces the file; I/O errors propagate, a file that can't be opened after it is
	     * printed.
	     */
	    public void save() throws IOException {
		    
	    	File f = new File("/mnt/sdcard/zeosleep5.dat");
	        // The whole array is written to the file, however many bytes write() filled.
	        byte[] buf = new byte[ZEO_REC_SAVE_DATA_SIZE];
		    ByteBuffer ebb = ByteBuffer.wrap(buf); 
	
	        // Serialize the record into the buffer, then write it to file.
	        write(ebb);
	        try {
				DataOutputStream fo = new DataOutputStream(new FileOutputStream(f));
				// The inner finally closes the stream even when the write throws.
				try {
					fo.write(ebb.array());
				} finally {
					fo.close();
				}
		    } catch(FileNotFoundException ex) {
		        ex.printStackTrace();
		        throw ex;
		    }
	    }

	    public void write(ByteBuffer out) throws IOException {
	    	// Wraps the buffer so that file output and callers holding a plain ByteBuffer share
	    	// one serialization.
	    	this.write(new EnhancedByteBuffer(out));
	    }
	    public void write(EnhancedByteBuffer out) throws IOException  {
	    	// Every multi-byte field that follows is little-endian.
	    	out.order(ByteOrder.LITTLE_ENDIAN);
	        out.putByteArray(mIdentifier);
	        out.putUint16(mVersion);
	        out.putUtime(mCurrentTime);
	        out.putUint32(mCrc);

	        /* Bit mumbo jumbo */
	        long pack = 0;
	        // Bit layout: 0 airplane, 1-3 alarm reason, 4-7 backlight, 8 clock mode, 9 sleep
	        // valid, 10-14 snooze time, 15-17 wake tone, 18-23 wake window, 24-26 write reason, 27
	        // smart wake, 28 watchdog. A value wider than its slot overlaps the next field; for
	        // example, write reason 5 sets 0x05000000.
	        pack |= (mAirplaneMode?1:0);
	        pack |= (mAlarmReason << 1);
	        pack |= (mBacklight << 4);
	        pack |= (mClockMode << 8);
	        pack |= ((mSleepValid?1:0) << 9);
	        pack |= (mSnoozeTime << 10);
	        pack |= (mWakeTone << 15);
	        pack |= (mWakeWindow << 18);
	        pack |= (mWriteReason << 24);
	        pack |= ((mZeoWakeOn?1:0) << 27);
	        pack |= ((mWatchdogReset?1:0) << 28);

	        out.putUint32( pack );
	        Log.d(TAG,String.format("pack value = %x", pack));

	        out.putUtime(mAirplaneOff);
	        out.putUtime(mAirplaneOn);
	        out.putUtimeArray(mAlarmChange);
	        out.putUtimeArray(mAlarmChangeValue);
	        // The name is written into a slot sized by DEBUG_ASSERT_NAME_MAX.
	        out.putString(mAssertFunctionName, DEBUG_ASSERT_NAME_MAX);
	        out.putUint32(mAssertLineNumber);
	        out.putUtime(mFactoryReset);
	        out.putUint32(mHeadbandId);
	        // The constructor never fills the headband arrays, so they serialize as zeros.
	        out.putUint8Array(mHeadbandImpedance);
	        out.putUint8Array(mHeadbandPackets);
	        out.putByteArray(mHeadbandRssi);
	        out.putUint8Array(mHeadbandStatus);
	        out.putUint16(mIdHw);
	        out.putUint16(mIdSw);
	        out.putUtimeArray(mRtcChange);
	        out.putUtimeArray(mRtcChangeValue);
	        out.putUtime(mSensorLifeReset);
	        out.putUtime(mSleepStatReset);
	        out.putUtimeArray(mAlarmRing);
	        out.putUtimeArray(mAlarmSnooze);
	        out.putUtime(mAlarmOff);
	        out.putUint16(mAwakenings);
	        out.putUint16(mAwakeningsAverage);
	        out.putUtime(mEndOfNight);
	        // Written as a plain 32-bit value rather than a utime, with no zone adjustment.
	        out.putUint32(mStartOfNightMelmevo);
	        out.putUint16(mTimeInDeep);
	        out.putUint16(mTimeInDeepAverage);
	        out.putUint16(mTimeInDeepBest);
	        out.putUint16(mTimeInLight);
	        out.putUint16(mTimeInLightAverage);
	        out.putUint16(mTimeInRem);
	        out.putUint16(mTimeInRemAverage);
	        out.putUint16(mTimeInRemBest);
	        out.putUint16(mTimeInWake);
	        out.putUint16(mTimeInWakeAverage);
	        out.putUint16(mTimeToZ);
	        out.putUint16(mTimeToZAverage);
	        out.putUint16(mTotalZ);
	        out.putUint16(mTotalZAverage);
	        out.putUint16(mTotalZBest);
	        out.putUint16(mZqScore);
	        out.putUint16(mZqScoreAverage);
	        out.putUint16(mZqScoreBest);
	        out.putUint16(mDisplayHypnogramForcedIndex);
	        out.putUint16(mDisplayHypnogramForcedStage);
	        out.putUtime(mDisplayHypnogramStartTime);
	        out.putUint8(mSleepRating);
	        // Three zero bytes and a zero 32-bit value are written as fixed filler before the
	        // hypnogram count.
	        out.putUint8((short)0);
	        out.putUint8((short)0);
	        out.putUint8((short)0);
	        out.putUint32(0);
	        out.putUint32(mBaseHypnogramCount);

	        /* Packs two hypnogram entries per byte (4 bits each). */
	        for(int i = 0; i < Hypnogram.HYP_BASE_LENGTH; i += 2) {
	            // Entry i goes in the low nibble and entry i+1 in the high one, so 2 and 3 pack to
	            // 0x32; HYP_BASE_LENGTH must be even or i+1 runs past the array.
	            short packval = (short)mBaseHypnogram[i];
	            packval |= mBaseHypnogram[i+1] << 4;
	            out.putUint8(packval);
	        }

	    }
	    
	    
	    /**
	     * Adds the zone's offset at that instant, daylight saving included, so the result reads as
	     * local wall time. For example, 1000000 ms in a zone two hours ahead of UTC gives 1000000
	     * + 7200000 = 8200000. Zero is kept as 0 so unset timestamps, such as missing preferences,
	     * stay 0.
	     */
	    private static long adjustTimestamp(long utimeMillis, TimeZone timeZone) {
	    	/* A timestamp of 0 is passed through unadjusted. */
	    	if(utimeMillis == 0) {
	    		return 0;
	    	}
	    	return utimeMillis + 
	    			timeZone.getOffset(utimeMillis);
	    }
}
