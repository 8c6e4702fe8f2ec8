/*
 * Holds shared unit conversion values as int constants; the private constructor keeps the class
 * from being instantiated.
 */
package com.melmevo.android.data;

public class TimeConstants {
	private TimeConstants() {}
	
	public static final int MSEC_PER_SECOND = 1000;
	public static final int SECONDS_PER_MINUTE = 60;
	public static final int MINUTES_PER_HOUR = 60;
	public static final int HOURS_PER_DAY = 24;
	public static final int DAYS_PER_WEEK = 7;
	public static final int DAYS_PER_MONTH = 30;
	public static final int DAYS_PER_MONTH_MAX = 31;
	public static final int MONTHS_PER_YEAR = 12;
	
	public static final int SECONDS_PER_HOUR = 60 * 60;
	public static final int SECONDS_PER_DAY = 24 * 60 * 60;
	public static final int SECONDS_PER_WEEK = 7 * 24 * 60 * 60;
	public static final int SECONDS_PER_MONTH = 30 * 24 * 60 * 60;
	
	/**
	 * An epoch is a 30-second unit here, which gives the 2 per minute, 120 per hour and 30000
	 * milliseconds below.
	 */
	public static final int SECONDS_PER_EPOCH = 30;
	public static final int MSEC_PER_EPOCH = 30000;
	public static final int EPOCHS_PER_MINUTE = 2;
	public static final int EPOCHS_PER_HOUR = 120;
	public static final int MSEC_PER_MINUTE = 60000;
	public static final int MSEC_PER_HOUR = 3600000;
	/**
	 * 86,400,000 still fits in an int, but multiplying it by more than 24 days overflows int
	 * arithmetic unless done as long.
	 */
	public static final int MSEC_PER_DAY = 86400000;
	
}
