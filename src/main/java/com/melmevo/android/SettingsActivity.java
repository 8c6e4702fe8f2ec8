/*
 * Builds the settings screen from R.xml.main_preferences and attaches click handlers that start
 * other activities, send email intents or start SyncService. The sync category shows one of two
 * sets of entries, chosen by whether a non-empty "email" value is stored through
 * ObscuredSharedPreferences. updateAccountStatus rebuilds that category in onCreate, in onResume
 * and after sign-out, using Preference objects kept in fields. The version entry's summary is the
 * installed package's versionName.
 */
package com.melmevo.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.SherlockPreferenceActivity;

import com.melmevo.android.alarm.AlarmClockActivity;
import com.melmevo.android.data.SyncService;
import com.melmevo.android.utility.ObscuredSharedPreferences;

/**
 * Settings Activity.
 * When signed in to an account it provides 'Sign Out' and 'Sync' options. Otherwise it allows
 * the user to 'Connect' to an account.
 */
public class SettingsActivity extends SherlockPreferenceActivity {
	// TAG for log output
	private static final String TAG = SettingsActivity.class.getSimpleName();								
	
	/**
	 * Recipient shared by the support email and the feedback email intents.
	 */
	private static final String CUSTOMER_SUPPORT_EMAIL_DST = "support@company.example";
	
	private static final Uri SUPPORT_WEBSITE = Uri.parse("http://www.company.example/support");
	
	// Account sync preference category
	private static final String CATEGORY_SYNC = "sync";
	// Version preference
	private static final String PREF_VERSION = "version";
	// Email support preference
	private static final String PREF_EMAIL_ZEO_SUPPORT = "email_zeo_support";
	// Connect preference
	private static final String PREF_CONNECT = "connect";
	private static final String PREF_SIGN_OUT = "sign_out";
	private static final String PREF_SYNC_REMINDERS = "sync_reminders";
	// Diagnostics preference
	private static final String PREF_DIAGNOSTICS = "diagnostics";
	// Sync with account preference
	private static final String PREF_SYNC_WITH_MELMEVO = "sync_with_melmevo";
	// Help viewer preferences
	private static final String PREF_USER_GUIDE = "user_guide";
	private static final String PREF_HEADBAND_GUIDE = "headband_guide";
	private static final String PREF_LEARN_MORE_ABOUT_ZEO_MOBILE = "learn_more_about_zeo_mobile";
	private static final String PREF_WHATS_YOUR_ZQ = "whats_your_zq";
	// Send us feedback preference
	private static final String PREF_EMAIL_FEEDBACK = "send_us_feedback";
	// Alarm settings preference
	private static final String PREF_ALARM_SETTINGS = "alarm_settings";
	
	/**
	 * These are found once in onCreate and kept here because updateAccountStatus detaches them
	 * with removeAll and must add them back later.
	 */
	private PreferenceCategory mSyncCategory;
	private Preference mConnectPref;
	private Preference mSyncRemindersPref;
	private Preference mSyncWithMelmevoPref;
	private Preference mSignOutPref;
	SharedPreferences mPreferences;
	/**
	 * Wraps mPreferences; the email, password and last download time are read and removed through
	 * this wrapper, not through mPreferences directly.
	 */
	ObscuredSharedPreferences mSecurePrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get default shared preferences
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Setup secure preferences for password read/write
		mSecurePrefs = new ObscuredSharedPreferences(this, mPreferences);
		addPreferencesFromResource(R.xml.main_preferences);

		try {
			// Flags 0 is enough because only versionName is read; if the lookup fails the error is
			// logged and the version summary keeps its default.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Show software version
			Preference versionPref = findPreference(PREF_VERSION);
			versionPref.setSummary(pInfo.versionName);
		} 
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Unable to recover package information for version info.");
			e.printStackTrace();
		}
		
		// Sync preferences
		mSyncCategory = (PreferenceCategory) findPreference(CATEGORY_SYNC);
		mConnectPref = findPreference(PREF_CONNECT);
		mSyncRemindersPref = findPreference(PREF_SYNC_REMINDERS);
		mSyncWithMelmevoPref = findPreference(PREF_SYNC_WITH_MELMEVO);
		// Starts SyncService with no extras; returning true marks the click as handled.
		mSyncWithMelmevoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Sync
				Log.v(TAG, "Now syncing.");
				startService(new Intent(getApplicationContext(), SyncService.class));
				return true;
			}
		});
		mSignOutPref = findPreference(PREF_SIGN_OUT);
		mSignOutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clear log-in
				boolean success = mSecurePrefs.edit()
					.remove("email")
					.remove("password")
					.remove("last_download_time").commit();
				// Display sync preferences
				updateAccountStatus();
				// updateAccountStatus has already run; if the commit failed, the email is still
				// stored, so the category keeps showing the signed-in entries and false is
				// returned.
				return success;
			}
		});
		// Alarm settings
		findPreference(PREF_ALARM_SETTINGS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this, AlarmClockActivity.class));
				return true;
			}
		});
		// Email support
		findPreference(PREF_EMAIL_ZEO_SUPPORT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// ACTION_SEND through a chooser lets the user pick the mail app; EXTRA_EMAIL takes
				// an array of recipients and the body is left empty.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
	      		emailIntent.setType("plain/text");
	      		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { CUSTOMER_SUPPORT_EMAIL_DST });
	      		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_with_zeo_sleep_manager));
	      		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
	      		startActivity(Intent.createChooser(emailIntent, getString(R.string.help_with_zeo_sleep_manager)));
				return true;
			}
		});
		// Diagnostics
		findPreference(PREF_DIAGNOSTICS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Start diagnostics
				Intent i = new Intent(SettingsActivity.this, HeadbandDiagnosticsActivity.class);
				startActivity(i);
				return true;
			}
		});
		// Help Viewer... (User Guide, Headband Guide, etc)
		findPreference(PREF_USER_GUIDE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(SettingsActivity.this, HelpViewerActivity.class);
				// The help entries differ only in the action string given to HelpViewerActivity.
				i.setAction("action.view_user_guide");
				startActivity(i);
				return true;
			}
		});
		findPreference(PREF_HEADBAND_GUIDE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(SettingsActivity.this, HelpViewerActivity.class);
				i.setAction("action.view_headband_basics");
				startActivity(i);
				return true;
			}
		});
		// Email feedback
		findPreference(PREF_EMAIL_FEEDBACK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
	      		emailIntent.setType("plain/text");
	      		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { CUSTOMER_SUPPORT_EMAIL_DST });
	      		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_on_zeo_sleep_manager));
	      		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
	      		startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_on_zeo_sleep_manager)));
				return true;
			}
		});
		findPreference(PREF_LEARN_MORE_ABOUT_ZEO_MOBILE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(SettingsActivity.this, HelpViewerActivity.class);
				i.setAction("action.view.learn_more_about_zeo_mobile");
				startActivity(i);
				return true;
			}
		});
		findPreference(PREF_WHATS_YOUR_ZQ).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(SettingsActivity.this, HelpViewerActivity.class);
				i.setAction("action.view_whats_your_zq");
				startActivity(i);
				return true;
			}
		});
		// Called after every field above is assigned, because updateAccountStatus uses
		// mSyncCategory, the four sync preferences and mSecurePrefs.
		updateAccountStatus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilds the category so a stored email added or removed while this screen was in the
		// background is reflected.
		updateAccountStatus();
	}
	
	private void updateAccountStatus() {
		// Clearing first keeps repeated calls from adding the same entries twice.
		mSyncCategory.removeAll();
		String email = mSecurePrefs.getString("email", null);
		// Both null and "" count as signed out, which shows connect and sync reminders; otherwise
		// it shows sync with the email as its summary, followed by sign out.
		if (email == null || email.equals("")) {
			mSyncCategory.addPreference(mConnectPref);
			mSyncCategory.addPreference(mSyncRemindersPref);
		}
		else {
			mSyncCategory.addPreference(mSyncWithMelmevoPref);
			mSyncWithMelmevoPref.setSummary(email);
			mSyncCategory.addPreference(mSignOutPref);
		}
	}
}
