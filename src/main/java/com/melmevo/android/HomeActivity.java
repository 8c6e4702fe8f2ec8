package com.melmevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melmevo.android.alarm.AlarmClockActivity;
import com.melmevo.android.data.SyncService;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.fragments.Dimmable;
import com.melmevo.android.fragments.FirmwareVersionDialogFragment;
import com.melmevo.android.fragments.ScreensaverFragment;
import com.melmevo.android.fragments.SyncReminderFragment;
import com.melmevo.android.headband.HeadbandService;
import com.melmevo.android.views.DigitalClock;

import java.lang.reflect.Field;

/**
 * HomeActivity is the launch point of the Zeo Mobile application. It holds the Track tab and the History tab.
 * 
 * HomeActivity also holds the night mode feature, in which the screen is dimmed to make the app appear off if the
 * user requests it. This is done by modulating brightness and background content of the home activity.
 * 
 * Also launched from HomeActivity is the headband pairing process, the alarms list, the Bluetooth settings, the
 * settings activity window, and the firmware version warning dialog.
 */
public class HomeActivity extends FragmentActivity {

	/** The tag used to describe this class. */
	private static final String TAG = HomeActivity.class.getSimpleName();

	/** The key for retrieving which tab is active. */
	private static final String ACTIVE_TAB_KEY = "tab";
	
	/** The name of the key held in the instance state for the notification bar height. */
	private static final String NOTIFICATION_BAR_HEIGHT = "nbh";
	
	/** The name of the key held in the instance state for dimmed status. */
	private static final String DIMMED = "dim";
	
	/** The name of the key held in the instance state for screensaver running status. */
	private static final String SCREENSAVER_RUNNING = "screensaver";
	
	/** Holds the name of the screensaver fragment for the activity. */
	private static final String FRAGMENT_SCREENSAVER = ScreensaverFragment.class.getSimpleName();

	/** Holds the name of the firmware version fragment for the activity. */
	private static final String FRAGMENT_FIRMWARE_VERSION = FirmwareVersionDialogFragment.class.getSimpleName();
	
	/** The intent extra that tells us which tab to display on activity start. */
	public static final String EXTRA_TAB = "tab";

	/** The clock widget. */
	private DigitalClock mClock;
	
	/** We store our sync reminder fragment. */
	private SyncReminderFragment mSyncReminder;

	/** Controls whether the screen is dimmed. */
	private boolean mDimmed = false;
	
	/** Controls whether the screensaver is running or not. */
	private boolean mScreensaverRunning = false;
	
	/** Store whether or not the phone is currently in a plugged in state. */
	private boolean mPluggedIn = false;

	/** A button to toggle dim mode. */
	private View mNightmodeButton;

	/** Store the height of the notification bar. */
	private int mNotificationBarHeight = -1;
	
	/** 5 minute screensaver delay. */
	private static final int SCREENSAVER_DELAY = 5 * 60 * 1000; 
	
	/** The firmware version warning dialog. */
	private DialogFragment mFirmwareVersionFragment;

	/** A local handler for ui-thread runnables. */
	private Handler mHandler;
	
	/** An analytics tracker used for tracking view information.  */
	private GoogleAnalyticsTracker mTracker;

	/** A runnable to activate the screensaver, call after a long timeout. */
	private final Runnable mScreensaver = new Runnable() {

		@Override
		public void run() {
			
			// Only start screensaver if actually on the Track tab.
			if (getSupportActionBar().getSelectedNavigationIndex() == 0) {
				// Sets only the screensaver flag; mDimmed is untouched, so ending the screensaver
				// restores the previous dim choice.
				mScreensaverRunning = true;
				doDim();
			}
		}
	};
	
	/** Has the user ever been on the Track Screen. */
	private boolean mHasBeenOnTrack = false;	
	
	/**
	 * Receiver for the various intents sent by the system.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

				// The "plugged" extra is 0 on battery and nonzero for any power source; a missing
				// extra counts as unplugged.
				handleBatteryUpdate(intent.getIntExtra("plugged", 0));

			} else if ("com.melmevo.android.alarm.action.ALARM_ALERT".equals(action)) {

				// While an alarm is going off, cancel the pending screensaver and leave night mode.
				mHandler.removeCallbacks(mScreensaver);
				// Both flags are cleared when night mode or the screensaver is on.
				if (mDimmed || mScreensaverRunning) {
					mDimmed = false;
					mScreensaverRunning = false;
					HomeActivity.this.doDim();
				}

			} else if ("com.melmevo.android.alarm.action.ALARM_DONE".equals(action)) {
				mHandler.removeCallbacks(mScreensaver);
				// The screensaver is rescheduled after the alarm only on the Track tab.
				if (getSupportActionBar().getSelectedNavigationIndex() == 0) {
					mHandler.postDelayed(mScreensaver, SCREENSAVER_DELAY);
				}
				
			}
		}
	};

	public void disableScreensaver() {
		// Does nothing when neither night mode nor the screensaver is on.
		if (mDimmed || mScreensaverRunning) {
			Log.d(TAG, "Disabling screensaver.");
			mDimmed = false;
			mScreensaverRunning = false;
			doDim();
		}
	}
	
	@Override
	public void onBackPressed() {

		// If the user isn't on the first home screen, take them to it.
		if (mHasBeenOnTrack && (getSupportActionBar().getSelectedNavigationIndex() != 0)) {
			getSupportActionBar().getTabAt(0).select();

		} else {
			
			// Otherwise behave like normal.
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Show the logo instead of the title.
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Set up the log.
		Log.determineLogLevel(this, HomeActivity.class);

		// Initialize the analytics code.
		mTracker = GoogleAnalyticsTracker.getInstance();

		// Start the tracker.
		mTracker.startNewSession(getString(R.string.analytics_ua), getResources().getInteger(R.integer.dispatch_rate), this);
		mTracker.setSampleRate(getResources().getInteger(R.integer.sample_rate));

		// Set the view for the HomeActivity.
		setContentView(R.layout.activity_home_screen);

		// Restores the dim and screensaver flags before the views are set up.
		if (savedInstanceState != null) {
			mNotificationBarHeight = savedInstanceState.getInt(NOTIFICATION_BAR_HEIGHT);
			mDimmed = savedInstanceState.getBoolean(DIMMED);
			mScreensaverRunning = savedInstanceState.getBoolean(SCREENSAVER_RUNNING);
			
			// If the screensaver is running, avoid flickering.
			if (mScreensaverRunning) {
				// Going fullscreen this early keeps the restored screensaver from flickering
				// through the normal layout.
				screensaverToggle(true);
			}
		}
		
		// Keep a local handler around for ui-thread runnables.
		mHandler = new Handler();
		
		// Locate the sync fragment.
		mSyncReminder = (SyncReminderFragment) getSupportFragmentManager().findFragmentByTag("sync");

		// If no sync reminder, make a new one.
		if (mSyncReminder == null) {
			mSyncReminder = new SyncReminderFragment();
		}
		
		// Must run after mHandler, mTracker and mSyncReminder are set, because selecting the
		// initial tab calls listeners that use all three.
		setupActionBar(savedInstanceState);
		setupClock();

		// Ensure that the headband service is running.
		startService(new Intent(this, HeadbandService.class));

		mNightmodeButton = findViewById(R.id.nightmode_button);
		mNightmodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A tap toggles night mode and always ends the screensaver.
				mDimmed = !mDimmed;
				mScreensaverRunning = false;
				doDim();
				
				// Track that the user toggled night mode.
				mTracker.trackPageView("/NightMode");
			}
		});

		mNightmodeButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press starts the screensaver at once without changing night mode.
				mScreensaverRunning = true;
				doDim();
				
				// Consume the long click event.
				return true;
			}
		});
		
	    // Attempt a sync at application start.
	    Log.d(TAG, "Attempting download sync at app start.");
	    Intent intent = new Intent(this, SyncService.class);
	    intent.setAction("com.melmevo.android.data.action_sync_download");
	    startService(intent);
		
	    // Make sure we have a repeating alarm defined for syncing.
		SyncService.scheduleDownloadSync(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stop the analytics tracking.
		mTracker.stopSession();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Posting to the clock's queue runs doDim on the UI thread after the current work instead
		// of inline.
		mClock.post(new Runnable() {

			@Override
			public void run() {
				doDim();
			}
		});

		// The screensaver is only scheduled on Track; run() checks the tab again in case it
		// changed meanwhile.
		if (getSupportActionBar().getSelectedNavigationIndex() == 0) {
			mHandler.postDelayed(mScreensaver, SCREENSAVER_DELAY);
		}

		// mPluggedIn comes from the last battery broadcast; before the first one it is false.
		setWakeLock(mPluggedIn);

		// Track that the home view has been viewed.
		mTracker.trackPageView("/HomeActivity");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Cancels the pending screensaver so its fragment transaction cannot start after the state
		// is saved, when commit would throw IllegalStateException.
		mHandler.removeCallbacks(mScreensaver);
		super.onSaveInstanceState(outState);
		// Read back in setupActionBar unless launched from the dock.
		outState.putInt(ACTIVE_TAB_KEY, getSupportActionBar().getSelectedTab().getPosition());
		outState.putInt(NOTIFICATION_BAR_HEIGHT, mNotificationBarHeight);
		outState.putBoolean(DIMMED, mDimmed);
		outState.putBoolean(SCREENSAVER_RUNNING, mScreensaverRunning);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		mHandler.removeCallbacks(mScreensaver);
		if (getSupportActionBar().getSelectedNavigationIndex() == 0) {
			Log.d(TAG, "Re-registered screensaver timeout.");
			mHandler.postDelayed(mScreensaver, SCREENSAVER_DELAY);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// If the user is being launched from the dock, take them back to the
		// dashboard.
		if (intent.hasCategory(Intent.CATEGORY_DESK_DOCK)) {

			getSupportActionBar().getTabAt(0).select();

		} else {

			// Otherwise see if the intent is specifying a particular tab to be
			// selected. Without the extra, the current tab stays.
			int targetTab = intent.getIntExtra(EXTRA_TAB, -1);
			// -1 marks a missing extra.
			if (targetTab != -1) {
				// The extra is present here, so the default 0 never applies and the index equals
				// targetTab.
				getSupportActionBar().getTabAt(intent.getIntExtra(EXTRA_TAB, 0)).select();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.pair_headband: {
			startActivity(new Intent(this, AutopairActivity.class));
			// Track that the pairing view has been viewed.
			mTracker.trackPageView("/PairHeadband");
			break;
		}

		case R.id.alarms: {
			startActivity(new Intent(this, AlarmClockActivity.class));
			// Track that the alarms view has been viewed.
			mTracker.trackPageView("/AlarmsList");
			break;
		}

		case R.id.settings: {
			startActivity(new Intent(this, SettingsActivity.class));
			// Track that the settings view has been viewed.
			mTracker.trackPageView("/Settings");
			break;
		}
			
		case R.id.bluetooth_settings: {
			// Track that the Bluetooth view has been viewed.
			mTracker.trackPageView("/BluetoothSettings");
            Intent intentBluetooth = new Intent();
            intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intentBluetooth);
            break;
		}

		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onPause() {

		super.onPause();
		mHandler.removeCallbacks(mScreensaver);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Ensure we aren't ever night mode.
		mDimmed = false;
		mScreensaverRunning = false;
	}

	@Override
	public void onStart() {
		super.onStart();

		int headbandCount;
		int recordCount;
		String version = null;
		// Sorted by updated_on DESC, so the first row is the most recently updated headband and
		// column 1 is its software_version.
		Cursor headbands = getContentResolver().query(ZeoContract.Headband.CONTENT_URI, new String[] {"_id", "software_version"}, null, null, "updated_on DESC");
		headbandCount = headbands.getCount();
		// On an empty cursor moveToFirst returns false and getString below throws
		// CursorIndexOutOfBoundsException, so version stays null.
		headbands.moveToFirst();
		
		// Extract the software version from the cursor.
		try {
			version = headbands.getString(1);
		} catch (CursorIndexOutOfBoundsException e) {
			Log.w(TAG, "Failure to extract headband version string.");
		}
		
		headbands.close();

		Cursor records = getContentResolver().query(ZeoContract.SleepRecord.CONTENT_URI, null, null, null, null);
		recordCount = records.getCount();
		records.close();

		// Welcome is shown only when there are neither headbands nor sleep records.
		if (headbandCount == 0 && recordCount == 0) {
			Intent intent = new Intent(this, WelcomeActivity.class);

			// Show the welcome activity without the user being able to go to home.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("com.melmevo.android.alarm.action.ALARM_ALERT");
		filter.addAction("com.melmevo.android.alarm.action.ALARM_DONE");

		// Paired with unregisterReceiver in onStop; the two must stay balanced.
		// ACTION_BATTERY_CHANGED is sticky, so the current plug state is delivered right after
		// registering.
		registerReceiver(mIntentReceiver, filter);
		
	    // If the app is used with an old firmware version, warn the user.
	    // The version is null if no headband version could be read.
		if (version != null && FirmwareVersionDialogFragment.shouldWarnUser(this, version)) {
			mFirmwareVersionFragment = FirmwareVersionDialogFragment.newInstance(version);
			if (mFirmwareVersionFragment != null) {
				mFirmwareVersionFragment.show(getSupportFragmentManager(), FRAGMENT_FIRMWARE_VERSION);
			} else {
				Log.w(TAG, "Failure to construct firmware version dialog for headband version: " + version); 
			}
	    }
	}

	@Override
	public void onStop() {
		super.onStop();
		// Back only jumps to Track if Track was selected since the last start.
		mHasBeenOnTrack = false;
		unregisterReceiver(mIntentReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		doDim();
	}
	
	/*
	 * Generates the actionbar items that form the base of the HomeActivity. This includes the tabs that allow the
	 * user to transition between the Track and History views.
	 */
	private void setupActionBar(Bundle savedInstanceState) {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText("Track").setTabListener(new TabListener(findViewById(R.id.tab_track)) {

					@Override
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						super.onTabSelected(tab, ft);

						// Mark that the user has actually seen this page.
						mHasBeenOnTrack = true;

						// Restarts the full 5-minute (300000 ms) delay.
						mHandler.removeCallbacks(mScreensaver);
						mHandler.postDelayed(mScreensaver, SCREENSAVER_DELAY);
						
						// Track that the view has been viewed.
						mTracker.trackPageView("/TabTrack");
					}
					
					@Override
					public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
						super.onTabUnselected(tab, ft);
						
						// Rescheduled even when leaving Track; the tab check in run() keeps it
						// from firing on History.
						mHandler.removeCallbacks(mScreensaver);
						mHandler.postDelayed(mScreensaver, SCREENSAVER_DELAY);
					}

				}));

		View history = findViewById(R.id.tab_history);
		// Hidden at first so only the selected tab's view is visible; TabListener switches VISIBLE
		// and GONE.
		history.setVisibility(View.GONE);
		actionBar.addTab(actionBar.newTab().setText("History").setTabListener(new TabListener(history) {

					@Override
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						super.onTabSelected(tab, ft);
						
						// Show the sync reminder.
						if (!mSyncReminder.isAdded()) {
							// commitAllowingStateLoss does not throw if the state is already
							// saved, though the change may then be lost on restore.
							getSupportFragmentManager().beginTransaction().add(R.id.sync, mSyncReminder, "sync").commitAllowingStateLoss();
						}

						// Track that the view has been viewed.
						mTracker.trackPageView("/TabHistory");
					}
					
					
					@Override
					public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
						super.onTabUnselected(tab, ft);		
						
						if(mSyncReminder.isAdded()) {
							getSupportFragmentManager().beginTransaction().remove(mSyncReminder).commitAllowingStateLoss();						
						}
					}
				}));
		
		// Look at the intent to see if we are being launched from the dock or with the tab extra.
		// If we are restored, restore to the saved tab.
		if (getIntent().hasCategory(Intent.CATEGORY_DESK_DOCK)) {
			// A dock launch always selects Track, even over a saved tab; otherwise the saved tab
			// wins over the intent extra.
			actionBar.getTabAt(0).select();
		} else if (savedInstanceState != null) {
			actionBar.getTabAt(savedInstanceState.getInt(ACTIVE_TAB_KEY)).select();
		} else {
			actionBar.getTabAt(getIntent().getIntExtra(EXTRA_TAB, 0)).select();
		}
	}

	/*
	 * Configures the digital clocks and sets the font. One clock shows the time, the other only the AM/PM indicator.
	 */
	private void setupClock() {
		
		mClock = (DigitalClock) findViewById(R.id.digitalClock);
		
		Typeface font = Typeface.createFromAsset(getAssets(),
				"Clockopia.ttf");
		mClock.setTypeface(font);
		// The '-' flag drops hour padding, e.g. "9:05" rather than " 9:05".
		mClock.setFormatStrings("%-l:%M", "%-k:%M"); // remove padding 0 on hour

		DigitalClock clockAMPM = (DigitalClock) findViewById(R.id.digitalClockAMPM);
		// Use the same font
		clockAMPM.setTypeface(font);
		// Only display the AM/PM indicator
		clockAMPM.setFormatStrings("%p", "");
	}

	@SuppressWarnings("deprecation")
	private void setWakeLock(boolean held) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// FLAG_TURN_SCREEN_ON is always set; only keep-screen-on and keyguard dismissal follow the
		// plug state.
		winParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

		if (held) {
			// While charging, keep the screen on and dismiss the keyguard.
			winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			winParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

		} else {

			winParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		}

		win.setAttributes(winParams);
	}

	/*
	 * A simple helper implementation of TabListener to act like a button that toggles a widget's visibility.
	 */
	private class TabListener implements ActionBar.TabListener {
		private View mView;

		public TabListener(View view) {
			mView = view;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			mView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			mView.setVisibility(View.GONE);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
	
	/*
	 * Handles battery updates to correctly toggle the screen always on functionality only when the device is charging.
	 */
	private void handleBatteryUpdate(int plugged) {
		boolean wasPluggedIn = plugged != 0;
		// Only a change in plug state touches the window, so repeated battery broadcasts with the
		// same state do nothing.
		if (wasPluggedIn != mPluggedIn) {
			setWakeLock(wasPluggedIn);
			mPluggedIn = wasPluggedIn;
		}
	}
	
	/**
	 * Applies the current dim state.
	 */
	@SuppressWarnings("deprecation")
	private void doDim() {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		
		Field buttonBrightness = null;

		try {
			// Looked up by reflection so this runs where the field is absent; a null field means
			// button brightness is left alone.
			buttonBrightness = WindowManager.LayoutParams.class.getField("buttonBrightness");
		} catch (SecurityException e) {
			Log.v(TAG, "Lacked permissions to access brightness level.", e);
		} catch (NoSuchFieldException e) {
			Log.v(TAG, "The button brightness field did not exist.", e);
		}

		// Dimming applies only on the Track tab (index 0); on History the flags stay set but the
		// window is shown undimmed.
		if ((mDimmed || mScreensaverRunning) && getSupportActionBar().getSelectedNavigationIndex() == 0) {

			win.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
			
			if (buttonBrightness != null) {

				try {
					buttonBrightness.set(winParams, 0f);

				} catch (IllegalArgumentException e) {
					Log.d(TAG, "Not possible to set brightness, illegal argument.", e);

				} catch (IllegalAccessException e) {
					Log.d(TAG, "Illegal access trying to set brightness.", e);
				}

			}
			// 0.10 is 10% of full brightness; -1 in the else branch means no override, so the
			// system setting applies again.
			winParams.screenBrightness = .10f;
			
		} else {

			// The screensaver fragment is removed only when the screensaver is not running.
			if (!mScreensaverRunning) {
				screensaverToggle(false);
			}

			// Undo our night time stuff once done dimming.
			win.setBackgroundDrawableResource(R.color.background_dark);
			// Clearing the flag in winParams too is needed because winParams is written back later
			// and would otherwise put FLAG_FULLSCREEN back.
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			winParams.screenBrightness = -1f;

			if (buttonBrightness != null) {
				try {
					buttonBrightness.set(winParams, -1f);

				} catch (IllegalArgumentException e) {
					Log.d(TAG, "Not possible to set brightness, illegal argument.", e);

				} catch (IllegalAccessException e) {
					Log.d(TAG, "Illegal access trying to set brightness.", e);
				}
			}
		}
		
		// Pull out a reference to the fragment manager, the current record fragment and the status bar fragment if it exists.
		final FragmentManager fm = getSupportFragmentManager();

		Dimmable currentRecord = (Dimmable) fm.findFragmentById(R.id.current_record_fragment);
		if (currentRecord != null) {
			// Fragments follow mDimmed only, so a screensaver started alone does not put them in
			// dim mode.
			currentRecord.setDim(mDimmed);
		}

		Dimmable statusBar = (Dimmable) fm.findFragmentById(R.id.status_bar_fragment);
		if (statusBar != null) {
			statusBar.setDim(mDimmed);
		}

		// Apply parameter changes.
		win.setAttributes(winParams);
		
		// Show the screensaver if it's running.
	    if (mScreensaverRunning) {
	    	// Runs after win.setAttributes above, which writes params without FLAG_FULLSCREEN; the
	    	// toggle then sets the flag again from fresh attributes, so the order keeps fullscreen
	    	// in effect.
	    	screensaverToggle(true);
	    }
	}
	
	/**
	 * Disables or enables the screensaver fragment.
	 * 
	 * If enable is true, we go full screen and hide the action bar; if the fragment does not exist, we detach the
	 * firmware version dialog and add the fragment to our view.
	 * If it is false and the fragment exists, we remove it and reattach the firmware version dialog.
	 * 
	 * @param enable
	 *            whether to enable or disable
	 */
	private void screensaverToggle(boolean enable) {

		final FragmentManager fm = getSupportFragmentManager();

		final Fragment mScreensaverFragment = fm.findFragmentByTag(FRAGMENT_SCREENSAVER);
		// Found by tag rather than through the field, so a dialog the fragment manager restored is
		// found as well.
		final Fragment mFirmwareVersionFragment = fm.findFragmentByTag(FRAGMENT_FIRMWARE_VERSION);
		
		// If enable is true, first try and disable the action bar/status bar.
		if (enable) {

			// Disable the status bar.
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			// Fullscreen and the hidden action bar are applied whether or not the fragment already
			// exists.
			winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			win.setAttributes(winParams);

			getSupportActionBar().hide();
		}

		if (enable && mScreensaverFragment == null) {

			// Throw the screensaver into place.
			Log.v(TAG, "Enabling screensaver.");

			mTracker.trackPageView("/ScreenSaver");
			FragmentTransaction ft = fm.beginTransaction();

			// Detach any firmware version dialog.
			if (mFirmwareVersionFragment != null) {
				ft.detach(mFirmwareVersionFragment);
			}

			// If the fragment exists, attach it. Otherwise add it.
			if (mScreensaverFragment != null) {
				Log.d(TAG, "Attaching screensaver fragment.");
				ft.attach(mScreensaverFragment);
				ft.show(mScreensaverFragment);
			} else {
				Log.d(TAG, "Adding screensaver fragment.");
				// Added to android.R.id.content so it covers the whole window content.
				ft.add(android.R.id.content, new ScreensaverFragment(), FRAGMENT_SCREENSAVER);
			}

			// Commit throws IllegalStateException once the instance state is saved; the
			// screensaver is then not shown and the activity keeps running.
			try {
				ft.commit();
			} catch (IllegalStateException e) {
				Log.w(TAG, "Attempt to enable screensaver after instance state saved.");
			}

		} else if (!enable && mScreensaverFragment != null) {
		
			// Enable the status bar.
			Log.v(TAG, "Disabling screensaver.");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			getSupportActionBar().show();

			Log.d(TAG, "Creating transaction to remove screensaver.");
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(mScreensaverFragment);
			ft.remove(mScreensaverFragment);
	
			// Reattach the firmware version dialog detached while the screensaver was shown.
			if (mFirmwareVersionFragment != null) {
				// Reattaches the firmware dialog that was detached when the screensaver was shown.
				ft.attach(mFirmwareVersionFragment);
			}

			try {
				ft.commit();
			} catch (IllegalStateException e) {
				Log.w(TAG, "Attempt to disable screensaver after instance state saved.");
			}

		} else {
			// Reached on enable when the fragment already exists, which happens on each doDim
			// while the screensaver runs, and on disable when there is none.
			Log.w(TAG, "Asked to toggle screensaver to: " + enable + " but unable to complete action.");
		}
	}
}
