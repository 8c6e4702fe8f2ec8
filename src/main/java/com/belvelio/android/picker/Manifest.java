/*
 * Exposes a permission name as a compile-time string constant for other code to reference.
 */
package com.belvelio.android.picker;

public final class Manifest {

  public static final class permission {
    /**
     * Read sleep records
     */
    public static final String READ_SLEEP_RECORDS = "com.melmevo.permission.READ_SLEEP_RECORDS";
  };
}
