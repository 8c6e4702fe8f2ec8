package com.melmevo.android;

/**
 * Defines a list of permissions for our particular application.
 */
public final class Manifest {

	/** This is where all the permissions go. */
	public static final class permission {

		/**
		 * Permission to read sleep stage records in Zeo data provider.
		 */
		public static final String READ_SLEEP_RECORDS = "com.melmevo.permission.READ_SLEEP_RECORDS";
	}
}
