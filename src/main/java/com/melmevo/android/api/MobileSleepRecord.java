package com.melmevo.android.api;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;

import com.melmevo.android.data.ZeoContract;

/**
 * A night downloaded for the phone. It is stored as the app stores remote nights: time zone "UTC",
 * with the wall-clock start of night encoded as a UTC instant, so that start_of_night_melmevo, the
 * wall-clock start in seconds, matches what the headband's nights and the uploads hold.
 */
public class MobileSleepRecord extends SleepRecord {

	public MobileSleepRecord(JSONObject record) throws JSONException {
		super(record);
	}

	/** The wall-clock time, read in the phone's zone, as the same wall-clock time in UTC. */
	private static long asUtcWallClock(long localTime) {
		return localTime + TimeZone.getDefault().getOffset(localTime);
	}

	/** Bed time in ms, on the scale of start_of_night. */
	public long getBedTime() {
		return asUtcWallClock(bedTime);
	}

	/** Wall-clock start of night in seconds, as start_of_night_melmevo holds it. */
	public long getMelmevoStartTimestamp() {
		return getBedTime() / 1000;
	}

	/** The sleep_records columns of this night. */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("timezone", "UTC");
		values.put("start_of_night", getBedTime());
		values.put("start_of_night_orig", getBedTime());
		values.put("start_of_night_melmevo", getMelmevoStartTimestamp());
		values.put("localized_start_of_night", 0);
		values.put("end_of_night", asUtcWallClock(riseTime));
		values.put("end_reason", ZeoContract.SleepRecord.END_REASON_COMPLETE);
		values.put("zq_score", zqScore);
		values.put("total_z", totalZ);
		values.put("time_in_deep", timeInDeep);
		values.put("time_in_light", timeInLight);
		values.put("time_in_rem", timeInRem);
		values.put("time_in_wake", timeInWake);
		values.put("time_to_z", timeToZ);
		values.put("awakenings", awakenings);
		values.put("display_hypnogram", sleepGraph);
		values.put("display_hypnogram_count", sleepGraph.length);
		values.put("display_hypnogram_start_time", asUtcWallClock(sleepGraphStartTime));
		values.put("base_hypnogram", baseHypnogram);
		values.put("base_hypnogram_count", baseHypnogram.length);
		return values;
	}
}
