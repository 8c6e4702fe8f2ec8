package com.melmevo.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.widget.TextView;

import com.melmevo.android.Log;
import com.melmevo.android.R;
import com.melmevo.android.data.ZeoContract;

/**
 * This class presents a dialog to the user informing them that a new firmware
 * version is available and should be updated or that their existing version is
 * no longer supported and must be updated.
 * 
 */
public class FirmwareVersionDialogFragment extends DialogFragment {

	/** Fully qualified logging identifier. */
	private static final String TAG = FirmwareVersionDialogFragment.class
			.getSimpleName();

	/**
	 * Headband firmware older than this will prompt the user with a warning
	 * that their firmware should be updated.
	 */
	public static final int VERSION_PREFERRED = 56;

	/**
	 * Headband firmware older than (less than) this value will no longer be
	 * supported and will cause a more forceful prompt presented to the user,
	 * warning them their firmware is insufficient and the app will not operate
	 * properly until their firmware is updated.
	 */
	public static final int VERSION_ACCEPTED_MINIMUM = 47;

	/** Regular expression for splitting version string major.minor.revision. */
	private static final String REGEX_VERSION_DELIMITOR = "\\.";

	/** Storage key where the last shown version number is stored. */
	private static final String PREF_HEADBAND_VERSION_LAST_WARNING = "preference_headband_version_last_warning";

	/** Storage key where time of last warning is stored. */
	private static final String PREF_HEADBAND_VERSION_LAST_WARNING_TIME = "preference_headband_version_last_warning_time";

	/** Value to be used when the version number is invalid. */
	private static final int VERSION_INVALID = -1;

	/** Argument key under which the version is kept for a fragment the framework rebuilds. */
	private static final String ARG_VERSION = "version";

	/** Factory method to create a new instance. */
	public static FirmwareVersionDialogFragment newInstance(
			String headbandVersionString) {
		int headbandVersionNumber = VERSION_INVALID;

		// Correctly configure the fragment, taking into account possible
		// inability to parse version string.
		headbandVersionNumber = parseVersionNumber(headbandVersionString);
		// Callers must check for null, because an unparsable string produces no fragment.
		if (headbandVersionNumber == VERSION_INVALID) {
			return null;
		}
		return new FirmwareVersionDialogFragment(headbandVersionNumber);
	}

	/** Check if we are eligible to warn the user about their version. */
	public static boolean shouldWarnUser(Context context,
			String headbandVersionString) {
		boolean shouldWarnUser = false;

		if (headbandVersionString == null) {
			Log.w(TAG,
					"Cannot warn user about version without headband version info.");
			return false;
		}

		int headbandVersionNumber = parseVersionNumber(headbandVersionString);
		if (headbandVersionNumber == VERSION_INVALID) {
			return false;
		}

		// There are 3 cases to handle:
		// 1. If the version is below the accepted minimum, always warn.
		// 2. If the version is below the preferred version and differs from
		// the last warned version, warn the user.
		// 3. Otherwise warn only if no warning time has been recorded yet.
		if (headbandVersionNumber < VERSION_ACCEPTED_MINIMUM) {
			shouldWarnUser = true;
		} else if (headbandVersionNumber < VERSION_PREFERRED) {
			// The preference file is named by TAG, the same file onStart writes to. Renaming TAG
			// or either key drops any stored warning history.
			SharedPreferences settings = context.getSharedPreferences(TAG,
					Context.MODE_PRIVATE);
			int lastPromptedVersion = settings
					.getInt(PREF_HEADBAND_VERSION_LAST_WARNING,
							VERSION_INVALID);
			// Short-circuit check by simply comparing the last prompted version
			// vs what we know right now.
			if (lastPromptedVersion != VERSION_INVALID
					&& lastPromptedVersion != headbandVersionNumber) {
				// A stored version that differs from the current one means the firmware changed
				// since the last prompt. The user is prompted again even though a time is
				// recorded.
				shouldWarnUser = true;
			} else {
				// Warn only if no previous warning has been recorded.
				long lastWarningTime = settings.getLong(
						PREF_HEADBAND_VERSION_LAST_WARNING_TIME, 0);
				// A time of 0 means onStart has never recorded a prompt. Once it has, the same
				// version is not prompted again.
				if (0 == lastWarningTime) {
					shouldWarnUser = true;
				}
			}
		}

		// Versions at or above VERSION_PREFERRED never set the flag and return false.
		return shouldWarnUser;
	}

	/** The actual firmware version we are warning users about. */
	private int mVersion;

	/** Reference to the currently presented dialog for later modifications. */
	private Dialog mDialog;

	/**
	 * Default constructor. This is never called externally; the {@link FragmentManager}
	 * calls it when it rebuilds the dialog, for example after a rotation, and then
	 * hands back the arguments, from which onCreateDialog takes the version.
	 */
	public FirmwareVersionDialogFragment() {
		Log.d(TAG, "Created a firmware version dialog with invalid version.");
		mVersion = VERSION_INVALID;
	}

	/** Creates a dialog for the given firmware version. */
	public FirmwareVersionDialogFragment(int version) {
		mVersion = version;
		Bundle args = new Bundle();
		args.putInt(ARG_VERSION, version);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (getArguments() != null) {
			mVersion = getArguments().getInt(ARG_VERSION, VERSION_INVALID);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.update_your_headband);
		builder.setCancelable(true);
		builder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Nothing happens on dismiss
					}
				});

		// Determine if this is a warning or strong reminder for users.
		if (mVersion < VERSION_ACCEPTED_MINIMUM) {
			// This is a strong reminder, the app is not in a good state and the
			// user must update their firmware.
			builder.setMessage(String.format(
					getString(R.string.your_headband_software_version_is_not_compatible),
					mVersion));
		} else if (mVersion < VERSION_PREFERRED) {
			// We just want the user to update the firmware, it is not a
			// critical requirement yet.
			builder.setMessage(String.format(
					getString(R.string.recommended_firmware_update_is_available),
					mVersion));
		} else {
			// We requested presentation of a warning falsely.
			Log.w(TAG,
					"Attempted create headband version warning when version good: "
							+ mVersion);
			// Returning null leaves mDialog null, which onStart checks before using it.
			return null;
		}

		mDialog = builder.create();
		return mDialog;
	}

	@Override
	public void onStart() {
		// super.onStart() shows the dialog, so findViewById only finds the message view after this
		// call.
		super.onStart();

		if (mDialog == null) {
			Log.w(TAG, "Cannot linkify links for a null dialog.");
			return;
		}

		// Programmatically linkify the web URLs given.
		TextView messageView = (TextView) mDialog
				.findViewById(android.R.id.message);
		// A missing message view returns before the prompt is recorded, so shouldWarnUser can
		// allow the same warning again.
		if (messageView == null) {
			Log.w(TAG, "Unable to access the message view.");
			return;
		}
		Linkify.addLinks(messageView, Linkify.ALL);

		// Save that we've prompted the user (may or may not have tapped the
		// link).
		SharedPreferences settings = getActivity().getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		// This is rewritten on every onStart, so the stored time is that of the latest start, not
		// the first showing.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_HEADBAND_VERSION_LAST_WARNING, mVersion);
		editor.putLong(PREF_HEADBAND_VERSION_LAST_WARNING_TIME,
				System.currentTimeMillis());
		// commit() writes synchronously, so a following shouldWarnUser call sees these values.
		editor.commit();
	}

	/** Parse the given version string and extract the build version number. */
	private static int parseVersionNumber(String versionString) {
		if (versionString == null) {
			Log.w(TAG,
					"Cannot determine version when version string is not available.");
			return VERSION_INVALID;
		}

		// Extract the build version number (major.minor.build).
		String[] versionSplit = versionString.split(REGEX_VERSION_DELIMITOR);
		// Ensure that the correct number of components were found.
		if (versionSplit.length != ZeoContract.Headband.SW_VERSION_MAX) {
			Log.w(TAG,
					"Could not find 3 components to the headband version string: "
							+ versionString + " instead found: "
							+ versionSplit.length);
			return VERSION_INVALID;
		}

		// Extract the build version.
		int headbandVersionNumber;
		try {
			headbandVersionNumber = Integer.parseInt(versionSplit[ZeoContract.Headband.SW_VERSION_PATCH]);
		} catch (NumberFormatException e) {
			Log.w(TAG, "Could not read the build of the headband version string: " + versionString);
			return VERSION_INVALID;
		}
		return headbandVersionNumber;
	}
}
