/*
 * Holds the shared-preference key names used for event times: UploadDataCollector writes the
 * airplane-mode and clock-change keys, and ZeoUploadRecord reads them back when it builds a
 * record.
 */
package com.melmevo.android.upload;

public class DataUpload {
	private DataUpload() {
	}
	public static final String PREF_LAST_RTC_CHANGE_VALUE  = "rtc_change_value";
	public static final String PREF_LAST_RTC_CHANGE = "rtc_change";
	public static final String PREF_LAST_ALARM_CHANGE = "last_alarm_change";
	public static final String PREF_LAST_ALARM_CHANGE_VALUE = "last_alarm_change_value";
	public static final String PREF_LAST_AIRPLANE_ON = "last_airplane_on";
	public static final String PREF_LAST_AIRPLANE_OFF = "last_airplane_off";
}
