package com.melmevo.android.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melmevo.android.Log;

import java.util.List;

/**
 * Contract for the provider under CONTENT_AUTHORITY. Each table pairs a class holding its PATH,
 * URIs, MIME types and helpers with an interface naming its columns. The stored schema uses these
 * column strings exactly.
 */
public class ZeoContract {

    private final static String TAG = ZeoContract.class.getSimpleName();

    public static final String CONTENT_AUTHORITY = "com.melmevo";
    /**
     * This hard-coded name must match NightRecordColumns.START_OF_NIGHT.
     */
    public static final String DEFAULT_SORT = "start_of_night DESC";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    
    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private ZeoContract() {}
    
    // columns and utility classes shared by multiple tables appear before table definitions
    public interface TimestampColumns {
    	/** Timestamp for the creation of the data's row in the provider */
        public static final String CREATED_ON = "created_on";
    	/** Timestamp for the last date the data's row was updated in the provider */
    	public static final String UPDATED_ON = "updated_on";
    }    
    
    public interface NightRecordColumns {
        /** The start time of the record in milliseconds since the UNIX epoch, local time */
        public static final String START_OF_NIGHT = "start_of_night";        
        
        /** Time when the data upload had been completed in milliseconds since the UNIX epoch */
        public static final String UPLOADED_ON = "uploaded_on";        
        
        /** The ID for the next record by start time with the same type (_id) */
        public static final String NEXT = "next_record";
        
        /** The ID for the previous record by start time with the same type (_id) */
        public static final String PREVIOUS = "previous_record";        
        
        /** Time when the night has ended in milliseconds since UNIX epoch, local time */
        public static final String END_OF_NIGHT = "end_of_night";
    }    

    /**
     * Rows come from both the sleep and the actigraphy record tables; TYPE tells which, as
     * SLEEP_RECORD or ACTIGRAPHY_RECORD. Only a string-id builder is offered, with no getId.
     */
    public static class MergedRecord implements MergedRecordColumns, BaseColumns, NightRecordColumns, TimestampColumns {
        public static final String PATH = "merged_records";

    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo.merged_record";
    	
    	/**
    	 * Hides the outer ZeoContract.DEFAULT_SORT with the same value.
    	 */
    	public static final String DEFAULT_SORT = "start_of_night DESC";
    	
    	public static Uri buildUri(String id) {
    		return CONTENT_URI.buildUpon().appendPath(id).build();
    	}
    }
    
    public interface MergedRecordColumns {
        public static final String PREFIX = "merged";
    	
    	/** Row is from the sleep record table */
    	public static final int SLEEP_RECORD = 0;
    	/** Row is from the actigraphy record table */
    	public static final int ACTIGRAPHY_RECORD = 1;
    	
        /** Type of record related to the row */
    	public static final String TYPE = "type";    	
    	
    	/** Total sleep time of the record */
        public static final String TOTAL_SLEEP = "total_sleep";
        
        /** Blob of a sequence of bytes that are the sleep stage codes (see SleepRecord.SLEEP_STAGE_DEEP) */
        public static final String DISPLAY_DATA = "display_hypnogram"; 
        
        /** Score of the record */
        public static final String SCORE = "score";
    }

    public static class SleepRecord implements SleepRecordColumns, BaseColumns, NightRecordColumns, TimestampColumns {
        public static final String PATH = "sleep_records";
        
    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo.sleep_record";
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zeo.sleep_record";

    	public static final String DEFAULT_SORT = "start_of_night DESC";
    	
    	/** The night ended properly. */
    	public static final int END_REASON_COMPLETE = 0;
    	
    	/** The record is still active. */
    	public static final int END_REASON_ACTIVE = 1;

    	/** The headband battery died. */
    	public static final int END_REASON_BATTERY_DEAD = 2;
    	
    	/** The headband was disconnected. */
    	public static final int END_REASON_DISCONNECTED = 3;
    	
    	/** The service was killed. */
    	public static final int END_REASON_SERVICE_KILLED = 4;    	
    	
    	/** The voltage for the battery has not been recorded yet. */
    	public static final int VOLTAGE_NONE = 0;    	
    	/** The battery is fully charged. */
    	public static final int VOLTAGE_CHARGED = 1;
    	/** The battery is currently charging. */
    	public static final int VOLTAGE_CHARGING = 2; 
    	/** The headband is on battery ( not being charged ). */    	
    	public static final int VOLTAGE_ON_BATTERY = 3;
    	/** The voltage for the battery is too low for normal operation. */    	    	
    	public static final int VOLTAGE_TOO_LOW = 4;
    	
    	/**
    	 * Must stay at or below zero, since wasUploaded treats any value above zero as an upload
    	 * time.
    	 */
    	public static final long UPLOADED_NEVER = -1;
    	public static final int SOURCE_REMOTE = 1;
    	public static final int SOURCE_PRIMARY = 0;
    	
    	/** Duration of an epoch in the base hypnogram */
    	public static final int BASE_EPOCH_LENGTH = 30 * 1000;
    	/** Duration of an epoch in the display hypnogram */
    	public static final int DISPLAY_EPOCH_LENGTH = 5 * 60 * 1000;
    	
    	/** The SLEEP_STAGE_ variables are the values for the bytes in SleepRecord.BASE_HYPNOGRAM */
    	public static final byte SLEEP_STAGE_UNDEFINED = 0x00;    	
    	public static final byte SLEEP_STAGE_WAKE = 0x01;
    	public static final byte SLEEP_STAGE_REM = 0x02;
    	public static final byte SLEEP_STAGE_LIGHT = 0x03;
    	public static final byte SLEEP_STAGE_DEEP = 0x04;
    	
    	/**
    	 * Lies outside 0x00 to 0x04. A table indexed by stage with NUM_SLEEP_STAGES entries has no
    	 * slot for it.
    	 */
    	public static final byte SLEEP_STAGE_LIGHT_TO_DEEP = 0x06;
    	
    	/** The NUM_SLEEP_STAGES includes wake and undefined */
    	public static final int NUM_SLEEP_STAGES = 5;
    	
    	public static final String SLEEP_RECORD_ID = "sleep_record_id";
    	
		/**
		 * Yields the same Uri as ContentUris.withAppendedId(CONTENT_URI, id).
		 */
		public static Uri buildUri(long id) {
			return CONTENT_URI.buildUpon().appendPath(""+id).build();
		}

		public static Uri buildUri(String id) {
			return CONTENT_URI.buildUpon().appendPath(id).build();
    	}
		
		public static Uri buildDateUri(String dateString) {
    		return CONTENT_URI.buildUpon().appendPath("date").appendPath(dateString).build();    		
    	}	
		
		public static Uri buildStartTimestampUri(long startTimestamp) {
    		return CONTENT_URI.buildUpon().appendPath("start_timestamp").appendPath(""+startTimestamp).build();    	
    	}
				
		/**
		 * Returns existing record by original start time.
		 * @param startTimestampOrig time in milliseconds since UNIX epoch
		 * @return Uri to record or null
		 */
        public static Uri findByOriginalStartTime(ContentResolver cr, long startTimestampOrig) {
        	Uri result = null;
    		// Only positive timestamps are searched; zero or negative returns null after a
    		// warning. If several rows share the original start time, the most recently updated
    		// one wins. Rows are sorted by UPDATED_ON descending and only the first is read.
    		if( startTimestampOrig > 0 ) {        	 
    			String[] projection = {SleepRecord._ID};
    			Cursor cursor = cr.query(CONTENT_URI, projection, START_OF_NIGHT_ORIG + " ==? ", 
    					new String[] {Long.toString(startTimestampOrig)}, SleepRecord.UPDATED_ON + " DESC" );
    			if( cursor.moveToFirst() ) {	
    				long id = cursor.getLong(0);
    				result = ContentUris.withAppendedId(CONTENT_URI, id);
    			}
    			cursor.close();
    		} else {
    			Log.w(TAG, "Attempted to find sleep record with original start timestamp <= 0" );
    		}
    		
    		return result;
    	}
        
        public static Uri findByMelmevoStartTime(ContentResolver cr, long startTimestampMelmevo) {
        	Uri result = null;
    		// Works like findByOriginalStartTime, but only rows whose SOURCE is SOURCE_REMOTE
    		// match. A primary record with the same start time is never returned.
    		if( startTimestampMelmevo > 0 ) {        	 
    			String[] projection = {SleepRecord._ID};
    			Cursor cursor = cr.query(CONTENT_URI, projection, SOURCE + " ==? AND " + 
    					START_OF_NIGHT_MELMEVO + " ==? ", 
    					new String[] {Integer.toString(SOURCE_REMOTE), Long.toString(startTimestampMelmevo)}, 
    					SleepRecord.UPDATED_ON + " DESC" );
    			if( cursor.moveToFirst() ) {	
    				long id = cursor.getLong(0);
    				result = ContentUris.withAppendedId(CONTENT_URI, id);
    			}
    			cursor.close();
    		} else {
    			Log.w(TAG, "Attempted to find sleep record with invalid melmevo startTimestamp" );
    		}
    		
    		return result;
    	}
        
	    public static long getId(Uri recordUri) {
	        List<String> path = recordUri.getPathSegments();
	        long result = -1;
	        // Expects sleep_records/<id>. Any other first segment gives -1. A Uri with only one
	        // segment throws IndexOutOfBoundsException. The date and start_timestamp forms throw
	        // NumberFormatException, because their second segment does not parse as a long.
	        if( !ZeoContract.SleepRecord.PATH.equals( path.get(0) )) {
	        	result = -1;
	        }else {
	        	String idString = path.get(1);
	        	result = Long.parseLong(idString);
	        }
	        return result;
		}
	    
        /**
         * Returns the time difference between the times in the START_OF_NIGHT and 
         * START_OF_NIGHT_ORIG columns of the record.
         * @param sleepRecord Uri of the record we want the offset for.
         */
        public static long getOffset(ContentResolver cr, Uri sleepRecord) {        	
        	// The offset is START_OF_NIGHT minus START_OF_NIGHT_ORIG. For example, 1,000,060,000
        	// minus 1,000,000,000 gives 60,000 ms. A null Uri, no matching row, or an original of
        	// zero all yield 0. The stored CLOCK_OFFSET is only compared and logged; it never
        	// replaces the computed value.
        	long result = 0;
        	if( sleepRecord != null ) {
	        	String[] projection = {START_OF_NIGHT, START_OF_NIGHT_ORIG, CLOCK_OFFSET};
	
	        	Cursor sleepRecordCursor = cr.query(sleepRecord, projection, null, null, null);
				if( sleepRecordCursor.moveToFirst() ) {
					long startOfNight = sleepRecordCursor.getLong(0);
					long startOfNightTrue = startOfNight;
					// Reading the original column is guarded on its own. A failure there leaves
					// startOfNightTrue equal to startOfNight, so the offset becomes 0 instead of
					// the whole call failing.
					try {
						startOfNightTrue = sleepRecordCursor.getLong(1);
						if( startOfNightTrue == 0 )	{
							startOfNightTrue = startOfNight; // if the original has not been set, fall back to start of night
						}
					} catch( Exception e ) {
						Log.d(TAG, "Exception when attempting to get start of night original.", e );
					}
					long clockOffset = sleepRecordCursor.getLong(2);					
					result = startOfNight - startOfNightTrue;
                    // Send a warning if the offset is not equal to the stored clock offset
					if( result != clockOffset ) {
						Log.d(TAG, "Difference between start of night and start of night original " +
								" was not clock offset.");
					}
				}
				sleepRecordCursor.close();
        	}
			return result;
        }

        public static long getStartTimestamp(Uri uri) {
	        List<String> path = uri.getPathSegments();
	        long result = -1;
	        // Accepts only sleep_records/start_timestamp/<ms>, as built by buildStartTimestampUri;
	        // other paths give -1. Fewer than three segments throws IndexOutOfBoundsException.
	        if( !ZeoContract.SleepRecord.PATH.equals( path.get(0) ) || 
	        		!"start_timestamp".equals(path.get(1))  ) {
	        	result = -1;
	        }else {
	        	String startString = path.get(2);
	        	result = Long.parseLong(startString);
	        }
	        return result;
		}
        
	    public static String getTimeZone(ContentResolver cr, Uri sleepRecord) {
	    	String tzString = null;
	    	// A null Uri or a missing row gives null.
	    	if( sleepRecord != null ) {
				String[] projection = {TIMEZONE};
	
				Cursor cursor = cr.query(sleepRecord, projection, null, null, null);
				if( cursor.moveToFirst() ) {
					tzString = cursor.getString(0);
				}
				cursor.close();
	    	}
			
			return tzString;
		}
		
		public static boolean hasTimeZone(ContentResolver cr, Uri sleepRecord) {
			boolean result = false;
			
			String tzString = getTimeZone(cr, sleepRecord);
			// Null, empty and whitespace-only zones all count as absent.
			if( tzString != null && tzString.length() != 0 && !tzString.trim().equals("") ) {
				result = true;
			}
			
			return result;
		}

		/**
		 * Return content values based on a merged record cursor.
		 * @param rawCursor Cursor that includes both sleep and actigraphy record columns.
		 * @return Content values with all of the cursor's sleep record columns.
		 */
		public static ContentValues valuesFromCursor(Cursor rawCursor) {
			// Copies only the sleep record columns listed below, from the cursor's current row, so
			// the cursor must already be positioned on a row. Columns not listed here are not
			// carried over.
			EnhancedCursor newCursor = new EnhancedCursor(rawCursor);
			
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorLongToContentValues(newCursor, AWAKENINGS, values);
			
			values.put(BASE_HYPNOGRAM, newCursor.getBlob(BASE_HYPNOGRAM));
			DatabaseUtils.cursorLongToContentValues(newCursor, BASE_HYPNOGRAM_COUNT, values);
			
			// DISPLAY_HYPNOGRAM has the same column name as MergedRecordColumns.DISPLAY_DATA, so a
			// merged cursor supplies it under that one name.
			values.put(DISPLAY_HYPNOGRAM, newCursor.getBlob(DISPLAY_HYPNOGRAM));
			DatabaseUtils.cursorLongToContentValues(newCursor, DISPLAY_HYPNOGRAM_COUNT, values);
			DatabaseUtils.cursorLongToContentValues(newCursor, DISPLAY_HYPNOGRAM_START_TIME, values);
			
			DatabaseUtils.cursorLongToContentValues(newCursor, START_OF_NIGHT, values);
			DatabaseUtils.cursorLongToContentValues(newCursor, TIME_IN_LIGHT, values);
			DatabaseUtils.cursorLongToContentValues(newCursor, TIME_IN_REM, values);
			DatabaseUtils.cursorLongToContentValues(newCursor, TIME_IN_WAKE, values);
			DatabaseUtils.cursorLongToContentValues(newCursor, TIME_IN_DEEP, values);
			DatabaseUtils.cursorLongToContentValues(newCursor, TIME_TO_Z, values);
			DatabaseUtils.cursorLongToContentValues(newCursor, TOTAL_Z, values);
			DatabaseUtils.cursorLongToContentValues(newCursor, ZQ_SCORE, values);
			DatabaseUtils.cursorStringToContentValues(newCursor, TIMEZONE, values);
			DatabaseUtils.cursorLongToContentValues(newCursor, CREATED_ON, values);
			DatabaseUtils.cursorLongToContentValues(newCursor, UPDATED_ON, values);
			
			return values;
		}
		
		public static boolean wasUploaded(ContentResolver cr, Uri sleepRecord) {
			boolean result = false;
			
			if( sleepRecord != null ) {
				String[] projection = { UPLOADED_ON };
	
				Cursor cursor = cr.query(sleepRecord, projection, null, null, null);
				if( cursor.moveToFirst() ) {
					// Only a positive UPLOADED_ON counts. Both UPLOADED_NEVER (-1) and 0 read as
					// not uploaded, and a missing row also gives false.
					result = cursor.getLong(0) > 0;
				}
				cursor.close();			
			}
			
			return result;
		}
	}
    
    public interface SleepRecordColumns {		    		
		/** User determined rating of the night. */
		public static final String SLEEP_RATING = "sleep_rating";        
		
		/** Clock offset between sleep module and phone */
		public static final String CLOCK_OFFSET = "clock_offset";
		
		public static final String HIDDEN = "hidden";

		/** Voltage of the battery. */
		public static final String VOLTAGE_BATTERY = "voltage_battery";	
		
        /** Original start of night of the record. */
        public static final String START_OF_NIGHT_ORIG = "start_of_night_orig";        
    	
        public static final String ZEO_WAKE_ON = "zeo_wake_on";
        
    	/** 
    	 * Reason for the end of the night.
    	 * see SleepRecord.END_REASON_* variables for enumeration
    	 */
    	public static final String END_REASON = "end_reason";
    	
    	public static final String SOURCE = "source";	    	
    	
    	/** Blob of one byte per sleep epoch of BASE_EPOCH_LENGTH. */
    	public static final String BASE_HYPNOGRAM = "base_hypnogram";

    	/**
    	 * One base byte per 30 s epoch. An 8 h night gives 28,800,000 / 30,000 = 960 bytes.
    	 */
    	public static final String BASE_HYPNOGRAM_COUNT = "base_hypnogram_count";    	
    	
    	/** Downsampled hypnogram of one byte per epoch of DISPLAY_EPOCH_LENGTH. */
    	public static final String DISPLAY_HYPNOGRAM = "display_hypnogram";

    	/**
    	 * Each 5 min display epoch covers 10 base epochs, so the same 8 h night has 96 display
    	 * bytes.
    	 */
    	public static final String DISPLAY_HYPNOGRAM_COUNT = "display_hypnogram_count";    	
    	
    	public static final String DISPLAY_HYPNOGRAM_START_TIME = "display_hypnogram_start_time";
    	
    	public static final String DISPLAY_HYPNOGRAM_FORCED_INDEX = "display_hypnogram_forced_index";
    	
    	public static final String DISPLAY_HYPNOGRAM_FORCED_STAGE = "display_hypnogram_forced_stage";
    	
    	public static final String VALID = "valid";

    	public static final String VALID_FOR_HISTORY = "valid_for_history";
    	
    	/** Number of awakenings */
    	public static final String AWAKENINGS = "awakenings";
    	
    	/** Time in light sleep */
    	public static final String TIME_IN_LIGHT = "time_in_light";
    	
    	/** Time in deep sleep */
    	public static final String TIME_IN_DEEP = "time_in_deep";
    	
    	/** Time in rapid eye movement ( REM ) sleep */
    	public static final String TIME_IN_REM = "time_in_rem";
    	
    	/** Time awake */
    	public static final String TIME_IN_WAKE = "time_in_wake";
    	
    	/** Time from start of night to falling asleep */
    	public static final String TIME_TO_Z = "time_to_z";
    	
    	/** Total time asleep */
    	public static final String TOTAL_Z = "total_z";
    	
    	public static final String DEEP_SUM = "deep_sum";
    	
    	/** ZQ score of the night */
    	public static final String ZQ_SCORE = "zq_score";	
    	
		public static final String HEADBAND = "headband";

        public static final String WAKE_WINDOW = "wake_window";    
        
		public static final String INSUFFICIENT_DATA_START_TIME = "insufficient_data_start_time";
		
		public static final String INSUFFICIENT_DATA = "insufficient_data";
    	
		public static final String WAKE_TONE = "wake_tone";
		
        public static final String LIGHT_CHANGED_TO_DEEP = "light_changed_to_deep";
        
	    public static final String TIMEZONE = "timezone";
	    
	    public static final String LOCALIZED_START_OF_NIGHT = "localized_start_of_night";
		
		/** Start of night in milliseconds since the UNIX epoch as known by the remote source */
    	public static final String START_OF_NIGHT_MELMEVO = "start_of_night_melmevo";
    }
    
    public static class SleepEvent implements BaseColumns, SleepEventColumns {
        public static final String PATH = "sleep_events";
        
    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();	    	
	    public static final Uri URI_ACTIVE = CONTENT_URI.buildUpon().appendPath("active").build();
		public static final Uri CONTENT_URI_HYPNOGRAMS = CONTENT_URI.buildUpon().appendPath("with_hypnograms").build();	    	
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo.sleep_event";
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zeo.sleep_event";    	
    	
    	public static final String DEFAULT_SORT = "start_timestamp DESC";
    	
    	public static final String SLEEP_EVENT_ID = "sleep_event_id";
    	
    	/** Time in milliseconds ( 4 hours ) until tentative idle is declared. */
    	public static final long TENTATIVE_IDLE_MSEC = 4*60*60*1000;
    	
    	public static Uri buildUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).build();
    	}	
    	
    	public static Uri buildActigraphyRecordsUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).appendPath(ActigraphyRecord.PATH).build();
    	}	
    	
    	public static Uri buildSleepRecordsUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).appendPath(SleepRecord.PATH).build();
    	}	
    	
	    public static long getId(Uri sessionUri) {
	        List<String> path = sessionUri.getPathSegments();
	        long result = -1;
	        // URI_ACTIVE and CONTENT_URI_HYPNOGRAMS pass this check, but "active" and
	        // "with_hypnograms" fail parseLong and throw. Nested forms from buildSleepRecordsUri
	        // or buildActigraphyRecordsUri still yield the event id from the second segment.
	        if( !SleepEvent.PATH.equals( path.get(0) )) {
	        	result = -1;
	        }else {
	        	String idString = path.get(1);
	        	result = Long.parseLong(idString);
	        }
	        return result;
		}
	    
	    /**
	     * Unboxes the Long from getAsLong, so the values must contain SLEEP_EVENT_ID. A missing
	     * key throws NullPointerException.
	     */
	    public static long getId(ContentValues sessionValues) {
	        return sessionValues.getAsLong(SLEEP_EVENT_ID);
		}
    }
    
    public interface SleepEventColumns {
        /** The start time of the sleep event in milliseconds since the UNIX epoch, local time. */
        public static final String START_TIMESTAMP = "start_timestamp";
        
        /** The end time of the sleep event in milliseconds since the UNIX epoch, local time. */
        public static final String END_TIMESTAMP = "end_timestamp";
    	
	    /**
	     * Same name and string as SleepRecordColumns.TIMEZONE. The same unqualified-reference
	     * clash applies if one class implements both interfaces.
	     */
	    public static final String TIMEZONE = "timezone";
    }
    
    public static class HeadbandReset implements BaseColumns, HeadbandResetColumns, TimestampColumns {
        public static final String PATH = "headband_resets";
        
    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();	    	
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo.headband_reset";
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zeo.headband_reset";    	
    	
    	public static final String DEFAULT_SORT = "created_on DESC";
    	
    	public static Uri buildUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).build();
    	}	
    	
	    public static long getId(Uri resetUri) {
	        List<String> path = resetUri.getPathSegments();
	        long result = -1;
	        // Returns -1 when the first segment is not headband_resets. With fewer than two
	        // segments, or a non-numeric second segment, it throws.
	        if( !HeadbandReset.PATH.equals( path.get(0) )) {
	        	result = -1;
	        }else {
	        	String idString = path.get(1);
	        	result = Long.parseLong(idString);
	        }
	        return result;
		}
	}
    
    public interface HeadbandResetColumns {
        /** The number of times the headband has been reset. */
        public static final String RESET_COUNT = "reset_count";
        
        /** The reset cause as reported by the headband. */
    	public static final String RESET_CAUSE = "reset_cause";
    }
    
    public static class HeadbandAssert implements BaseColumns, HeadbandAssertColumns, TimestampColumns {
        public static final String PATH = "headband_asserts";
        
    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();	    	
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo.headband_assert";
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zeo.headband_assert";    	
    	
    	public static final String DEFAULT_SORT = "created_on DESC";
    	
    	public static Uri buildUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).build();
    	}	
    	
	    public static long getId(Uri assertUri) {
	        List<String> path = assertUri.getPathSegments();
	        long result = -1;
	        if( !HeadbandAssert.PATH.equals( path.get(0) )) {
	        	result = -1;
	        }else {
	        	String idString = path.get(1);
	        	result = Long.parseLong(idString);
	        }
	        return result;
		}
	}
    
    public interface HeadbandAssertColumns {
        /** The function of the assertion as reported by the headband. */
        public static final String ASSERT_FUNCTION = "assert_function";
        
        /** The line of the assertion as reported by the headband. */
    	public static final String ASSERT_LINE = "assert_line";
    }
    
    public static class Headband implements BaseColumns, HeadbandColumns, TimestampColumns {
    	/**
    	 * MAJOR, MINOR and PATCH take 0 to 2, and MAX equals their count.
    	 */
    	public static final int SW_VERSION_MAX = 3;
    	public static final int SW_VERSION_PATCH = 2;
    	public static final int SW_VERSION_MINOR = 1;
    	public static final int SW_VERSION_MAJOR = 0;
    	
    	/**
    	 * Lies outside the 0 to 3 range of the real modes.
    	 */
    	public static final int ALGO_MODE_UNDEFINED = -1;
		public static final int ALGO_MODE_IDLE = 0;
		public static final int ALGO_MODE_TENTATIVE_ACTIVE = 1;
		public static final int ALGO_MODE_ACTIVE = 2;
		public static final int ALGO_MODE_TENTATIVE_IDLE = 3;
        public static final String PATH = "headbands";
        
    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();	    	
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo.headband";
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zeo.headband";    	
    	
    	public static final String DEFAULT_SORT = "bluetooth_friendly_name ASC";
    	
    	public static final String HEADBAND_ID = "headband_id";
    	
    	public static Uri buildUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).build();
    	}	
    	
    	/**
    	 * appendPath percent-encodes the segment, so an address containing colons comes back
    	 * unchanged from getPathSegments.
    	 */
    	public static Uri buildAddressUri(String bluetoothAddress) {
    		return CONTENT_URI.buildUpon().appendPath("bluetooth_address").appendPath(bluetoothAddress).build();
    	}	
    	
    	public static Uri buildAssertsUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).appendPath(HeadbandAssert.PATH).build();
    	}	
    	
	    public static long getId(Uri hbUri) {
	        List<String> path = hbUri.getPathSegments();
	        long result = -1;
	        // The buildAddressUri form fails here: "bluetooth_address" does not parse as a long
	        // and throws NumberFormatException. buildAssertsUri forms yield the headband id.
	        if( !Headband.PATH.equals( path.get(0) )) {
	        	result = -1;
	        }else {
	        	String idString = path.get(1);
	        	result = Long.parseLong(idString);
	        }
	        return result;
		}
	    
	    public static long getId(ContentValues headbandValues) {
	        // The values must contain HEADBAND_ID; a missing key unboxes null and throws
	        // NullPointerException.
	        return headbandValues.getAsLong(HEADBAND_ID);
		}
	}
    
    public interface HeadbandColumns {
		public static final String ACTIVE_FORCED = "active_forced";    
		
		/** Algorithm mode, see Headband.ALGO_MODE_* */
		public static final String ALGORITHM_MODE = "algorithm_mode";    
		
	    /** The Bluetooth address of the headband. */
	    public static final String BLUETOOTH_ADDRESS = "bluetooth_address";
	    
	    /** The last known friendly name on the Bluetooth module of the headband. */
	    public static final String BLUETOOTH_FRIENDLY_NAME = "bluetooth_friendly_name";    
	    
	    public static final String BLUETOOTH_LOCKED = "bluetooth_locked";
	    
	    public static final String BONDED = "bonded";
	    
	    /**
	     * Same name and string as SleepRecordColumns.CLOCK_OFFSET. A class implementing both
	     * interfaces could not use the bare name without a compile error.
	     */
	    public static final String CLOCK_OFFSET = "clock_offset";
	    
		public static final String CONNECTED = "connected";
	    
		public static final String DEMO_MODE = "demo_mode";
	    
		public static final String DOCKED = "docked";
		
		public static final String FLASH_CALIBRATION_UPDATES = "flash_calibration_updates";    
		
		public static final String FLASH_SAVED_DATA_UPDATES = "flash_saved_data_updates";    
		
		public static final String FLASH_SLEEP_BACKUP_UPDATES = "flash_sleep_backup_updates";    
		
	    /** The last known hardware version of the headband. */
	    public static final String HW_VERSION = "hardware_version";
	    
	    public static final String LAST_ALARM_REASON = "last_alarm_reason";
	    
	    public static final String LAST_BATTERY_DIED_TIMESTAMP = "last_battery_died_timestamp";

	    public static final String LAST_BOND_TIMESTAMP = "last_bond_timestamp";

	    public static final String LAST_CONNECTED_TIMESTAMP = "last_connected_timestamp";
	    
	    public static final String LAST_DISCONNECTED_TIMESTAMP = "last_disconneted_timestamp";
	    
	    public static final String LAST_DOCKED_TIMESTAMP = "last_docked_timestamp";

	    public static final String LAST_FACTORY_RESET_TIMESTAMP = "last_factory_reset_timestamp";

	    public static final String LAST_OFF_HEAD_TIMESTAMP = "last_offhead_timestamp";
	    
	    public static final String LAST_ON_HEAD_TIMESTAMP = "last_onhead_timestamp";
	    
		public static final String LAST_SENSOR_USE_RESET_TIMESTAMP = "last_sensor_use_reset";
	    
	    public static final String LAST_UNBOND_TIMESTAMP = "last_unbond_timestamp";

	    public static final String LAST_UNDOCKED_TIMESTAMP = "last_undocked_timestamp";

	    /** The last known model of the headband. */
	    public static final String MODEL = "model";
	    
		public static final String NEED_CLOCK_OFFSET = "need_clock_offset";

		public static final String NEED_TIME_SYNC = "need_time_sync";

	    public static final String ON_HEAD = "on_head";
	    
	    public static final String REQUIRES_PIN = "requires_pin";
	    
	    public static final String SENSOR_USED = "sensor_used";
	    
	    /** The last known serial number stored on the headband. */
	    public static final String SERIAL_NUMBER = "serial";
	    
	    /** The last known software version of the headband. */
	    public static final String SW_VERSION = "software_version";
	    
	    /** Voltage of the battery. */
		public static final String VOLTAGE = "voltage";
	    
	    /** Status of the voltage of the battery. */
		public static final String VOLTAGE_STATUS = "voltage_status";
		
		public static final String WAS_CHARGED = "was_charged";
    }
	
    public static class AlarmTimeoutEvent implements BaseColumns, AlarmTimeoutEventColumns, TimestampColumns {
        public static final String PATH = "alarm_timeout_events";
        
    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo.alarm_timeout_event";
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zeo.alarm_timeout_event";
    	
    	/**
    	 * Built from the column constant, so renaming the column keeps the sort valid.
    	 */
    	public static final String DEFAULT_SORT = AlarmTimeoutEventColumns.TIMESTAMP + " DESC";
    	
    	public static Uri buildUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).build();
    	}	
    }
    
    public interface AlarmTimeoutEventColumns {
        /** Timestamp in milliseconds since the UNIX epoch, local time, when the alarm timed out. */
        public static final String TIMESTAMP = "alarm_timeout_timestamp";
    	
    	public static final String DURATION = "alarm_timeout_duration";
    }

    public static class AlarmSnoozeEvent implements BaseColumns, AlarmSnoozeEventColumns, TimestampColumns {
        public static final String PATH = "alarm_snooze_events";
        
    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo.alarm_snooze_event";
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zeo.alarm_snooze_event";
    	
    	public static final String DEFAULT_SORT = AlarmSnoozeEventColumns.TIMESTAMP + " DESC";
    	
    	public static Uri buildUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).build();
    	}	
    	
	    public static long getId(Uri snoozeEventUri) {
	        List<String> path = snoozeEventUri.getPathSegments();
	        long result = -1;
	        if( !AlarmSnoozeEvent.PATH.equals( path.get(0) )) {
	        	result = -1;
	        }else {
	        	String idString = path.get(1);
	        	result = Long.parseLong(idString);
	        }
	        return result;
		}
    }
        
    public interface AlarmSnoozeEventColumns {
        /** Timestamp in milliseconds since the UNIX epoch, local time, when the alarm snoozed. */
        public static final String TIMESTAMP = "alarm_snooze_timestamp";
    	
    	public static final String DURATION = "alarm_snooze_duration";
    }    
    
    public static class AlarmAlertEvent implements BaseColumns, AlarmAlertEventColumns, TimestampColumns {
        public static final String PATH = "alarm_events";
        
    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo.alarm_event";
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zeo.alarm_event";
    	
    	public static final String DEFAULT_SORT = AlarmAlertEventColumns.TIMESTAMP + " DESC";
    	
    	public static final int ALARM_REASON_NONE = 0;
    	
    	public static final int ALARM_REASON_DEEP_RISING = 1;
    	
    	public static final int ALARM_REASON_NREM_TO_REM_TRANSITION = 2;    	

    	public static final int ALARM_REASON_REM_TO_NREM_TRANSITION = 3;    	
    	
    	public static final int ALARM_REASON_WAKE_ON_WAKE = 4;    	
    	
    	public static Uri buildUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).build();
    	}	
    	
	    public static long getId(Uri alertUri) {
	        List<String> path = alertUri.getPathSegments();
	        long result = -1;
	        if( !AlarmAlertEvent.PATH.equals( path.get(0) )) {
	        	result = -1;
	        }else {
	        	String idString = path.get(1);
	        	result = Long.parseLong(idString);
	        }
	        return result;
		}
    }
    
    public interface AlarmAlertEventColumns {
        /** Time the alarm went off in milliseconds since the UNIX epoch, local time. */
        public static final String TIMESTAMP = "alarm_timestamp";
        
        /** Whether the alarm was triggered by smart wake. */
        public static final String SMART_WAKE = "smart_wake";
        
        /**
         * Same name and string as SleepRecordColumns.WAKE_WINDOW.
         */
        public static final String WAKE_WINDOW = "wake_window";
        
        public static final String REASON = "alarm_ring_reason";
        
        public static final String WAKE_TONE = "wake_tone";
    }
    
    public interface AlarmColumns   {    	
        /** Time of the alarm in milliseconds since the UNIX epoch, local time. */
    	public static final String TIMESTAMP = "alarm_timestamp";
    	
        /** Time the alarm last alerted in milliseconds since the UNIX epoch. */
        public static final String LAST_ALERT_TIMESTAMP = "last_alert_timestamp";

        /** The hour value of the alarm. */
        public static final String HOUR = "alarm_hour";
        
        /** The minute value of the alarm. */
        public static final String MINUTE = "alarm_minute";

        /** The days the alarm is set to be triggered on. */
        public static final String DAYS_OF_WEEK = "alarm_days_of_week";
    	
        /** The ringing timeout of the alarm. */
        public static final String TIMEOUT = "alarm_timeout";
    	
        public static final String ENABLED = "alarm_enabled";
    	
        /** The audio used for the alarm. */
        public static final String AUDIO = "alarm_audio";
        
        /** Whether the alarm vibrates. */
        public static final String VIBRATE = "alarm_vibrate";
        
        /** Message user set for the alarm. */
        public static final String LABEL = "alarm_message";    
        
        /** Whether the alarm uses smart wake. */
        public static final String SMART_WAKE = "alarm_smart_wake";
        
        /** The smart wake window of the alarm. */
        public static final String WAKE_WINDOW = "alarm_wake_window";
        
        public static final String SNOOZE_DURATION = "alarm_snooze_duration";        
    }
    
    public static class ActigraphyRecord implements ActigraphyRecordColumns, BaseColumns,
    		NightRecordColumns, TimestampColumns {
        public static final String PATH = "actigraphy_records";
    	
	    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
	    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zeo.actigraphy_record";
	    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zeo.actigraphy_record";

	    public static final String DEFAULT_SORT = "start_of_night DESC";
	    
	    /**
	     * Differs from SleepRecord.DISPLAY_EPOCH_LENGTH (5 min): actigraphy magnitudes are one per
	     * 30 s. Refer to it through the class name so the two are not mixed up.
	     */
	    public static final int DISPLAY_EPOCH_LENGTH = 30*1000;
	        
    	public static Uri buildUri(long id) {
    		return CONTENT_URI.buildUpon().appendPath(""+id).build();
    	}
    	
    	public static Uri buildUri(String id) {
    		return CONTENT_URI.buildUpon().appendPath(id).build();
    	}	
    	
		public static Uri buildDateUri(String dateString) {
    		return CONTENT_URI.buildUpon().appendPath("date").appendPath(dateString).build();    		
    	}
		
	    public static long getId(Uri recordUri) {
	        List<String> path = recordUri.getPathSegments();
	        long result = -1;
	        if( !ActigraphyRecord.PATH.equals( path.get(0) )) {
	        	result = -1;
	        }else {
	        	String idString = path.get(1);
	        	result = Long.parseLong(idString);
	        }
	        return result;
		}
    }
    
    public interface ActigraphyRecordColumns {    
    	/** Total time resting. */
    	public static final String TOTAL_REST = "total_rest";
    	
    	/** Time spent restless. */
    	public static final String RESTLESS_TIME = "restless_time";
    	
    	/** Number of times the user's rest was disrupted */
    	public static final String TIMES_DISRUPTED = "times_disrupted";
    	
        /** Blob of movement magnitudes, one per epoch of DISPLAY_EPOCH_LENGTH. */
    	public static final String MAGNITUDES = "magnitudes";
    }
}
