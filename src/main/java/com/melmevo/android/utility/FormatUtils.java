package com.melmevo.android.utility;

import android.content.Context;
import android.content.res.Resources;

import com.melmevo.android.R;

/**
 * Static helpers that turn durations and scores into display strings.
 */
public class FormatUtils {

	// Style specifiers for durations.
	public static final int DURATION_STYLE_TEXT    = 0; /*< Display like 8 h 20 min */
	public static final int DURATION_STYLE_COLON   = 1; /*< Display like 8:20       */
	
	/**
	 * This is a class of static utility functions.  It is not meant to be instantiated.
	 */
	private FormatUtils() {}

	/**
	 * Format a duration in milliseconds to either text or colon-separated format.
	 * 
	 * @param context  The context to retrieve localized string versions.
	 * @param durationMillis The duration in milliseconds.
	 * @param style The style (DURATION_STYLE_TEXT or DURATION_STYLE_COLON is supported).
	 * @return A formatted string representation of the duration.
	 */
	public static String formatDuration(Context context, long durationMillis, int style) {
		
		//Convert to seconds, then minutes, then group into hours and minutes.
		final long durationMinutes = (durationMillis/1000L)/60L;
		// Integer division drops leftover seconds. For example, 5,399,999 ms is 89 whole minutes,
		// which gives hours 1 and minutes 29.
		final long minutes = durationMinutes % 60L;
		final long hours   = durationMinutes / 60L;
		
		final Resources res = context.getResources();
		final StringBuilder result = new StringBuilder();
		
		if (style == DURATION_STYLE_TEXT)
		{
			if (hours > 0)
			{
				result.append(res.getQuantityString(R.plurals.duration_hour_abbreviation, (int)hours, hours));
				result.append(" ");
			}
			result.append(res.getQuantityString(R.plurals.duration_minute_abbreviation, (int)minutes, minutes));
		}
		else if (style == DURATION_STYLE_COLON)
		{
			result.append(hours);
			result.append(":");
			
			// Only minutes are zero-padded, so 1 h 5 min reads 1:05 and 12 h stays 12:xx.
			if (minutes < 10)
				result.append("0");
			
			result.append(minutes);
		}
		
		// Any style other than the two constants yields an empty string.
		return result.toString();
	}
	
	public static String formatScore(int score) {
		// Only positive scores get a plus sign; zero prints as "0" and negatives keep their minus.
		return score > 0 ? ("+" + score) : Integer.toString(score);
	}
	
}
