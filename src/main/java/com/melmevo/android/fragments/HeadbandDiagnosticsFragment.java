package com.melmevo.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melmevo.android.Log;
import com.melmevo.android.R;
import com.melmevo.android.data.EnhancedCursor;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.headband.HeadbandService;

/**
 * This fragment displays information found within a record uri representing
 * Headband status and diagnostics information.
 * 
 */
public class HeadbandDiagnosticsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/** Fully qualified logging identifier. */
	private static final String TAG = HeadbandDiagnosticsFragment.class
			.getSimpleName();

	/** Minimum software build version that allows adjusting the lock. */
	private static final int SW_VERSION_LOCK_MIN = 61;

	/** Identifiers for each type of dialog. */
	public final static int DIALOG_SET_HEADBAND_NAME = 0;

	/** Key for setting the record uri associated with this fragment. */
	public static final String ARGUMENT_HEADBAND_RECORD_URI = "headband_record_uri";

	/** Loader id for the headband record. */
	private static final int LOADER_RECORD = 0;

	private Uri mHeadbandRecordUri;

	/*
	 * Display fields for the user interface elements that needs to be tracked.
	 */

	private TextView mAlgorithmMode;

	private TextView mBattery;

	private TextView mBtAddress;

	private TextView mBtName;

	private TextView mClockOffset;

	private TextView mConnected;

	private TextView mDocked;

	private TextView mHwVersion;

	private TextView mModel;

	private TextView mOnHead;

	private TextView mPaired;

	private TextView mSerial;

	private TextView mSwVersion;

	private TextView mLed;

	private TextView mBtLocked;

	/*
	 * Keep track of the state of certain fields for toggle UI purposes.
	 */

	private boolean mLedFlag;

	private boolean mLockedFlag;

	private boolean mConnectedFlag;

	private boolean mDockedFlag;

	private String mHeadbandVersionString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The fragment requires arguments carrying ARGUMENT_HEADBAND_RECORD_URI. A null
		// getArguments() would throw here.
		mHeadbandRecordUri = getArguments().getParcelable(
				ARGUMENT_HEADBAND_RECORD_URI);
	}

	/** Called when the arguments should be reset for this fragment. */
	public void resetArguments(Bundle args) {
		// Views keep the old record's values until the restarted load finishes.
		mHeadbandRecordUri = args
				.getParcelable(HeadbandDiagnosticsFragment.ARGUMENT_HEADBAND_RECORD_URI);

		// Restart the loader so the record for the new uri is queried.
		getLoaderManager().restartLoader(LOADER_RECORD, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_headband_diagnostics,
				container, false);

		mAlgorithmMode = (TextView) v
				.findViewById(R.id.headband_algorithm_mode);

		mBtAddress = (TextView) v.findViewById(R.id.headband_bt_address);

		mBtName = (TextView) v.findViewById(R.id.headband_bt_name);
		mBtName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Renaming is offered only while the headband is both connected and docked, as
				// last reported by the record.
				if (mConnectedFlag && mDockedFlag) {
					SetHeadbandNameFragment dialog = new SetHeadbandNameFragment();
					dialog.setTargetFragment(HeadbandDiagnosticsFragment.this, 0);
					dialog.show(getFragmentManager(), "headband_name");
				}
			}
		});

		mHwVersion = (TextView) v.findViewById(R.id.headband_hw_version);

		mLed = (TextView) v.findViewById(R.id.headband_led);
		mLed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mConnectedFlag) {
					Intent serviceIntent = (mLedFlag) ? new Intent(
							"com.melmevo.android.headband.action.HEADBAND_SET_LED_OFF")
							: new Intent(
									"com.melmevo.android.headband.action.HEADBAND_SET_LED_ON");
					serviceIntent.putExtra("headband_address",
							(String) mBtAddress.getText());
					serviceIntent
							.setClass(getActivity(), HeadbandService.class);
					getActivity().startService(serviceIntent);

					// Update the state change and text.
					mLedFlag = !mLedFlag;
					// mLedFlag is never read from the record, so it starts false and the first tap
					// always sends LED_ON. The shown state reflects only taps made here.
					mLed.setText((mLedFlag) ? R.string.on : R.string.off);
				}
			}
		});

		mModel = (TextView) v.findViewById(R.id.headband_model);

		mSerial = (TextView) v.findViewById(R.id.headband_serial);

		mSwVersion = (TextView) v.findViewById(R.id.headband_sw_version);

		mConnected = (TextView) v.findViewById(R.id.headband_connected);

		mDocked = (TextView) v.findViewById(R.id.headband_docked);

		mOnHead = (TextView) v.findViewById(R.id.headband_on_head);

		mPaired = (TextView) v.findViewById(R.id.headband_paired);

		mBattery = (TextView) v.findViewById(R.id.headband_battery);

		mClockOffset = (TextView) v.findViewById(R.id.headband_clock_offset);
		mClockOffset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the LED and lock taps, this request is sent whether or not the headband
				// is connected.
				Intent serviceIntent = new Intent(
						"com.melmevo.android.headband.action.HEADBAND_GET_TIME_OFFSET");
				serviceIntent.putExtra("headband_address",
						(String) mBtAddress.getText());
				serviceIntent.setClass(getActivity(), HeadbandService.class);
				getActivity().startService(serviceIntent);
			}
		});

		mBtLocked = (TextView) v.findViewById(R.id.headband_bluetooth_locked);
		mBtLocked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mConnectedFlag) {
					// Ensure lock-less activities for older versions *before*
					// acting.
					if (null == mHeadbandVersionString) {
						// mHeadbandVersionString stays null until the first load finishes, so lock
						// taps before that are ignored.
						Log.d(TAG, "Will not allow lock without version info.");
						return;
					}
					String[] splits = mHeadbandVersionString.split("\\.");
					if (null == splits || splits.length != ZeoContract.Headband.SW_VERSION_MAX) {
						Log.d(TAG,
								"Version string was not the expected major.minor.patch");
						return;
					}
					// A non-numeric part makes Integer.parseInt throw NumberFormatException out of
					// this click handler.
					int major = Integer.parseInt(splits[ZeoContract.Headband.SW_VERSION_MAJOR]);
					int minor = Integer.parseInt(splits[ZeoContract.Headband.SW_VERSION_MINOR]);
					int build = Integer.parseInt(splits[ZeoContract.Headband.SW_VERSION_PATCH]);
					// Only 0.0.x builds are restricted. "0.0.60" is refused because 60 < 61, while
					// "1.0.40" passes because its major part is not zero.
					if (0 == major && 0 == minor && build < SW_VERSION_LOCK_MIN) {
						Log.d(TAG,
								"Disallowed from adjusting lock on headband version earlier than: "
										+ SW_VERSION_LOCK_MIN);
						return;
					}
					// "Press" the lock button to get the final state.
					Intent serviceIntent = (mLockedFlag) ? new Intent(
							"com.melmevo.android.headband.action.HEADBAND_UNLOCKED")
							: new Intent(
									"com.melmevo.android.headband.action.HEADBAND_LOCKED");
					serviceIntent.putExtra("headband_address",
							(String) mBtAddress.getText());
					serviceIntent
							.setClass(getActivity(), HeadbandService.class);
					getActivity().startService(serviceIntent);

					// Update the state change and text.
					mLockedFlag = !mLockedFlag;
					// The flag is flipped before the service confirms. The next load of the record
					// replaces it with the stored bluetooth_locked value.
					mBtLocked.setText((mLockedFlag) ? R.string.yes
							: R.string.no);
				}
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(LOADER_RECORD, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
		case LOADER_RECORD: {
			// Any change for the headband beyond content-relevant ones should
			// result in a re-drawing of the interface.
			final String[] PROJECTION = new String[] {
					"bluetooth_address",
					"bluetooth_friendly_name",
					"algorithm_mode", "bonded",
					"clock_offset", "connected",
					"docked", "bluetooth_locked",
					"hardware_version", "model",
					"voltage", "on_head",
					"serial", "software_version",
					"last_battery_died_timestamp",
					"last_disconneted_timestamp",
					"last_connected_timestamp" };
			// This uses the uri current at creation time, and resetArguments restarts the loader
			// so a new uri takes effect. Column names must match those read in onLoadFinished.
			loader = new CursorLoader(getActivity(), mHeadbandRecordUri,
					PROJECTION, null, null, null);
			break;
		}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_RECORD: {
			EnhancedCursor record = new EnhancedCursor(cursor);

			// An empty cursor leaves every view and flag as it was.
			if (record.moveToFirst()) {
				mConnectedFlag = record.getBoolean("connected");
				mDockedFlag = record.getBoolean("docked");
				mLockedFlag = record
						.getBoolean("bluetooth_locked");

				mBtAddress.setText(record
						.getString("bluetooth_address"));
				mBtName.setText(record
						.getString("bluetooth_friendly_name"));
				mClockOffset.setText("" + record
						.getLong("clock_offset"));
				mHwVersion.setText(record
						.getString("hardware_version"));
				mModel.setText(record.getString("model"));
				mSerial.setText(record.getString("serial"));
				// This is kept for the lock tap, which parses it on each press.
				mHeadbandVersionString = record
						.getString("software_version");
				mSwVersion.setText(record
						.getString("software_version"));
				mAlgorithmMode.setText(algorithmModeToString(record
						.getInt("algorithm_mode")));

				StringBuilder batterySb = new StringBuilder();

				// Only update these fields when the device is connected.
				if (mConnectedFlag) {
					// Connection status.
					mConnected.setText(getString(
							R.string.yes_since,
							DateUtils.formatDateTime(
									getActivity(),
									record.getLong("last_connected_timestamp"),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_NUMERIC_DATE)));
					mPaired.setText(record.getBoolean("bonded") ? R.string.yes
							: R.string.no);
					mDocked.setText(record.getBoolean("docked") ? R.string.yes
							: R.string.no);
					mOnHead.setText(record.getBoolean("on_head") ? R.string.yes
							: R.string.no);
					mBtLocked
							.setText(record
									.getBoolean("bluetooth_locked") ? R.string.yes
									: R.string.no);

					// Battery voltage.
					batterySb.append(record.getInt("voltage"));
				} else {
					long disconnectedTimestamp = record
							.getLong("last_disconneted_timestamp");
					// Connection status.
					if (disconnectedTimestamp == 0) {
						// A timestamp of 0 is treated as no recorded disconnect, so no date is
						// shown.
						mConnected.setText(R.string.no);
					} else {
						mConnected
								.setText(getString(
										R.string.no_since,
										DateUtils
												.formatDateTime(
														getActivity(),
														disconnectedTimestamp,
														DateUtils.FORMAT_SHOW_TIME
																| DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_NUMERIC_DATE)));
					}
					// These live states are unknown while disconnected. The paired view is not
					// touched, so it keeps whatever was last shown.
					mDocked.setText(R.string.unknown_value);
					mOnHead.setText(R.string.unknown_value);
					mBtLocked.setText(R.string.unknown_value);

					// Battery voltage.
					batterySb.append(getString(R.string.unknown_value));
				}

				// Add the last dead timestamp if needed.
				long lastBatteryDeadTimestamp = record
						.getLong("last_battery_died_timestamp");
				// The last-died note is appended in both connection states. It follows either the
				// voltage or the unknown placeholder, separated by one space.
				if (lastBatteryDeadTimestamp != 0) {
					batterySb.append(" ");
					batterySb.append(getString(R.string.last_died, DateUtils
							.formatDateTime(getActivity(),
									lastBatteryDeadTimestamp,
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_NUMERIC_DATE)));
				}
				mBattery.setText(batterySb);
			}
			break;
		}
		}
	}

	/**
	 * There is nothing to release, because only values copied into views and fields are kept,
	 * never the cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/** Set the human-readable text of the algorithm mode. */
	private final String algorithmModeToString(int state) {
		String stateString = "Undefined";
		switch (state) {
		// -1 and unmapped values read differently: -1 gives "Undefined", while 5 gives "Unknown".
		case ZeoContract.Headband.ALGO_MODE_UNDEFINED: {
			stateString = "Undefined";
			break;
		}
		case ZeoContract.Headband.ALGO_MODE_IDLE: {
			stateString = "Idle";
			break;
		}
		case ZeoContract.Headband.ALGO_MODE_TENTATIVE_IDLE: {
			stateString = "Tentative Idle";
			break;
		}
		case ZeoContract.Headband.ALGO_MODE_ACTIVE: {
			stateString = "Active";
			break;
		}
		case ZeoContract.Headband.ALGO_MODE_TENTATIVE_ACTIVE: {
			stateString = "Tentative Active";
			break;
		}
		default:
			stateString = "Unknown";
		}
		return stateString;
	}

	/**
	 * This fragment shows the dialog interface allowing users to change headband
	 * nicknames. The new name is sent to the headband service together with the
	 * headband's bluetooth address.
	 * Public and static, so that the framework can rebuild it; its target is the
	 * fragment whose headband it renames.
	 */
	public static class SetHeadbandNameFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Pass null as the parent view because its going in the dialog
			// layout
			final View form = inflater.inflate(
					R.layout.dialog_headband_name, null);
			EditText nameEditText = (EditText) form.findViewById(R.id.headband_name_text);
			// This dialog reads mBtName and mBtAddress of its target fragment. The field starts
			// with the name currently shown.
			final TextView btName = ((HeadbandDiagnosticsFragment) getTargetFragment()).mBtName;
			nameEditText.setText(btName.getText());
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.diagnostics_bluetooth_name)
					.setView(form)
					// Add action buttons
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									EditText nameEditText = (EditText) form.findViewById(R.id.headband_name_text);
									// Immediately update and send the new name for the device.
									String name = nameEditText.getText().toString().trim();
									// The name is trimmed first, so an all-space entry becomes an
									// empty name that is still shown and sent.
									btName.setText(name);
									sendName(name);
								}
							}).setNegativeButton(android.R.string.cancel, null)
					.create();
		}

		/** Sends the new headband name to the headband service. */
		private void sendName(String name) {
			// Send an intent to notify the service about this need.
			Intent serviceIntent = new Intent(
					"com.melmevo.android.headband.action.ACTION_HEADBAND_SET_NAME");
			serviceIntent.setClass(getActivity(), HeadbandService.class);
			// The address comes from the displayed text, so it reflects the most recent load.
			serviceIntent.putExtra("headband_address",
					(String) ((HeadbandDiagnosticsFragment) getTargetFragment()).mBtAddress.getText());
			serviceIntent.putExtra("headband_nickname", name);
			getActivity().startService(serviceIntent);
		}
	}
}
