/*
 * Stand-in for the action-bar support library's preference activity, which no registry serves: the
 * platform's PreferenceActivity does the work.
 */
package android.support.v4.app;

import android.preference.PreferenceActivity;

public class SherlockPreferenceActivity extends PreferenceActivity {
}
