package com.melmevo.android.api;

import com.melmevo.zeo.utility.ZeoJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One night's statistics as the web service sends them. Times are in 30 s epochs; bed and rise times
 * are the wall-clock times read in the phone's zone, in ms.
 */
public class SleepStats {
	public final int zqScore;
	public final int totalZ;
	public final int timeInDeep;
	public final int timeInLight;
	public final int timeInRem;
	public final int timeInWake;
	public final int timeToZ;
	public final int awakenings;
	public final long bedTime;
	public final long riseTime;

	public SleepStats(JSONObject sleepStats) throws JSONException {
		zqScore = sleepStats.getInt("zq");
		totalZ = sleepStats.getInt("totalZ");
		timeInDeep = sleepStats.getInt("timeInDeep");
		timeInLight = sleepStats.getInt("timeInLight");
		timeInRem = sleepStats.getInt("timeInRem");
		timeInWake = sleepStats.getInt("timeInWake");
		timeToZ = sleepStats.getInt("timeToZ");
		awakenings = sleepStats.getInt("awakenings");
		bedTime = ZeoJsonParser.parseDateTime(sleepStats.getJSONObject("bedTime"));
		riseTime = ZeoJsonParser.parseDateTime(sleepStats.getJSONObject("riseTime"));
	}
}
