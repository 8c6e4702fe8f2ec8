package com.melmevo.zeo.utility;

import com.melmevo.zeo.constants.SleepCommon;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for static methods to unpack json data from an API query's response.
 */
public final class ZeoJsonParser {
    /**
     * @param toplevel a JSONObject with the key "response" at the toplevel
     * @return the JSONObject stored under the "response" key
     * @throws JSONException
     */
    public static JSONObject extractResponse(JSONObject toplevel) throws JSONException {
        return toplevel.getJSONObject("response");
    }

    /**
     * This parses a zeo-defined date object
     * @param jObject one key in a json response
     * @return a unix timestamp
     */
    public static long parseDate(JSONObject jObject) throws JSONException {
        int day = jObject.getInt("day");
        int month = jObject.getInt("month");
        int year = jObject.getInt("year");
        
        // The calendar uses the default time zone, so the result is local midnight on that day,
        // not UTC. Month 1 maps to Calendar index 0.
        return new GregorianCalendar(year,
                                     month - 1, // 0-based month
                                     day).getTimeInMillis();
    }

    /**
     * This parses a zeo-defined datetime object
     * @param jObject one key in a json response
     * @return a unix timestamp
     */
    public static long parseDateTime(JSONObject jObject) throws JSONException {
        int day = jObject.getInt("day");
        int hour = jObject.getInt("hour");
        int minute = jObject.getInt("minute");
        int month = jObject.getInt("month");
        int second = jObject.getInt("second");
        int year = jObject.getInt("year");
        
        // The fields are read in the default time zone. The calendar is lenient, so out-of-range
        // fields roll over into the next unit.
        return new GregorianCalendar(year,
                                     month - 1, // 0-based month
                                     day,
                                     hour,
                                     minute,
                                     second).getTimeInMillis();
    }

    /**
     * Parse and condense the query response object's 'sleepGraph' key to a byte array of exactly
     * the right length.
     * @param jArray the raw json data from the 'sleepGraph' key
     * @return a byte array of the sleep stages, without trailing undefined stages
     */
    public static byte[] parseSleepGraph(JSONArray jArray) throws JSONException {
        byte[] sleepGraph = new byte[jArray.length()];

        for (int i = 0; i < sleepGraph.length; i++) {
            String sleepValue = jArray.getString(i);
            // An unrecognised string leaves the zero-filled entry, which is UNDEFINED, so it is
            // also dropped if it is trailing.
            if ("UNDEFINED".equals(sleepValue))
                sleepGraph[i] = SleepCommon.SLEEP_STAGE_UNDEFINED;
            else if ("WAKE".equals(sleepValue))
                sleepGraph[i] = SleepCommon.SLEEP_STAGE_WAKE;
            else if ("REM".equals(sleepValue))
                sleepGraph[i] = SleepCommon.SLEEP_STAGE_REM;
            else if ("LIGHT".equals(sleepValue))
                sleepGraph[i] = SleepCommon.SLEEP_STAGE_LIGHT;
            else if ("DEEP".equals(sleepValue))
                sleepGraph[i] = SleepCommon.SLEEP_STAGE_DEEP;
        }

        // Trailing undefined stages are dropped.
        int zeroTrails = 0;
        // Only trailing UNDEFINED entries are dropped; interior ones stay. [WAKE, UNDEFINED, REM,
        // UNDEFINED, UNDEFINED] becomes 3 entries. An all-UNDEFINED or empty array gives an empty
        // result.
        if (sleepGraph.length > 0) {
            int i ;
            for (i = sleepGraph.length - 1; i >= 0; --i) {
                if (sleepGraph[i] != SleepCommon.SLEEP_STAGE_UNDEFINED)
                    break;
                ++zeroTrails;
            }
        }
        
        byte[] cleanedSleepGraph = new byte[sleepGraph.length - zeroTrails];
        System.arraycopy(sleepGraph, 0, cleanedSleepGraph, 0, cleanedSleepGraph.length);

        return cleanedSleepGraph;
    }

    private ZeoJsonParser() {
        // prevent instantiation
    }
}
