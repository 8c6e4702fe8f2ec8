package com.melmevo.android.api;

import com.melmevo.zeo.utility.HypnogramCodec;
import com.melmevo.zeo.utility.ZeoJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One night as the web service sends it: its statistics, the 5 min sleep graph and the 30 s base
 * hypnogram (packed by {@link HypnogramCodec}).
 */
public class SleepRecord extends SleepStats {
	public final byte[] sleepGraph;
	public final long sleepGraphStartTime;
	public final byte[] baseHypnogram;

	public SleepRecord(JSONObject sleepRecord) throws JSONException {
		super(sleepRecord);
		sleepGraph = ZeoJsonParser.parseSleepGraph(sleepRecord.getJSONArray("sleepGraph"));
		sleepGraphStartTime = ZeoJsonParser.parseDateTime(sleepRecord.getJSONObject("sleepGraphStartTime"));
		baseHypnogram = HypnogramCodec.unpack(sleepRecord.getString("baseHypnogram"));
	}
}
