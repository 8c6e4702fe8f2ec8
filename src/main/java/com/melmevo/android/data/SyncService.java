/*
 * Runs sync work on the IntentService worker thread, one intent at a time. Each intent rereads the
 * stored email and password, builds the two API clients from them, then uploads, downloads or both
 * according to the action. Upload sends locally changed sleep records and stamps them as sent;
 * download streams remote records newer than the saved download time into the local database. The
 * scheduled-download action also sets an alarm for the next daily run, so the cycle keeps itself
 * going once started.
 */
package com.melmevo.android.data;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.melmevo.android.Log;
import com.melmevo.android.api.MobileSleepRecord;
import com.melmevo.android.api.MelmeVoApi;
import com.melmevo.android.api.MelmeVoStreamingApi;
import com.melmevo.android.upload.ZeoUploadRecord;
import com.melmevo.android.utility.ObscuredSharedPreferences;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncService extends IntentService {
	private static final String TAG = SyncService.class.getSimpleName();
	private static final String PREF_USER_EMAIL = "email";
	private static final String PREF_USER_PASSWORD = "password";
	private static final String PREF_LAST_DOWNLOAD_TIME = "last_download_time";
	
	public static final String ACTION_SYNC_DOWNLOAD = 			"com.melmevo.android.data.action_sync_download";
	public static final String ACTION_SYNC_SCHEDULED_DOWNLOAD = "com.melmevo.android.data.action_sync_scheduled_download";
	public static final String ACTION_SYNC_UPLOAD = 			"com.melmevo.android.data.action_sync_upload";
	public static final String ACTION_SYNC_UPLOAD_DOWNLOAD = 	"com.melmevo.android.data.action_sync_upload_download";
	static final int SYNC_HOUR_OF_DAY = 5;
	
	ObscuredSharedPreferences mSecurePrefs;
	SharedPreferences mPrefs;
	MelmeVoApi mApi;
	MelmeVoStreamingApi mStreamingApi;
	private String mUsername;
	private String mPassword;

	public SyncService() {
		super(SyncService.class.getSimpleName());
	}

	/**
	 * Only the email is checked, so a stored email with no password still reports true; a null
	 * context logs a warning and returns false.
	 */
	public static boolean hasCredentials(Context context) {
		if (context == null) {
			Log.w(TAG, "Attempt to load information about credentials given null context.");
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			ObscuredSharedPreferences securePrefs = new ObscuredSharedPreferences(context, prefs);
			String username = securePrefs.getString(PREF_USER_EMAIL, null);
			return username != null && !username.equals("");
		}
		return false;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// An intent without an action does the full upload-then-download sync.
		if (action == null) action = ACTION_SYNC_UPLOAD_DOWNLOAD;
		Log.d(TAG, "Received intent with action: " + action);
		
		// Credentials are reread on every intent, so a change to the stored account takes effect
		// on the next sync without restarting the service.
		loadCredentials();
		
		if (mUsername == null || mPassword == null) {
			Log.w(TAG, "Failure to load credentials; aborting sync.");
			return;
		}
		
		if (ACTION_SYNC_DOWNLOAD.equals(action)) {
			download();
		} else if (ACTION_SYNC_SCHEDULED_DOWNLOAD.equals(action)) {
			download();
			// Rescheduling after the download keeps the daily alarm chain going; the other actions
			// do not touch the alarm.
			scheduleDownloadSync(this);
		} else if (ACTION_SYNC_UPLOAD.equals(action)) {
			upload();
		} else if (ACTION_SYNC_UPLOAD_DOWNLOAD.equals(action)) {
			upload();
			download();
		} else {
			Log.w(TAG, "Unknown sync action: " + action);
		}
	}
	
	private void loadCredentials() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mSecurePrefs = new ObscuredSharedPreferences(this, mPrefs);

		mUsername = mSecurePrefs.getString(PREF_USER_EMAIL, null);
		mPassword = mSecurePrefs.getString(PREF_USER_PASSWORD, null);
		
		mApi = new MelmeVoApi(mUsername,mPassword);
		mStreamingApi = new MelmeVoStreamingApi(mUsername,mPassword);
	}

	private void upload() {
		// Selects records changed since their last upload (uploaded_on older than updated_on) that
		// have a positive score, an end reason other than 1 and a headband ID; only _id is read,
		// and each ZeoUploadRecord is built from it.
		Cursor upload = getContentResolver().query(
				ZeoContract.SleepRecord.CONTENT_URI, 
				new String[] { "_id" },
				"uploaded_on < updated_on AND zq_score > 0 AND end_reason != 1 AND headband_id IS NOT NULL",
				null, null);
		if (upload.moveToFirst()) {
			do {
				long _id = upload.getLong(0);
				ZeoUploadRecord record = new ZeoUploadRecord(this, _id);
				if (record.getHeadbandId() == 1048576) { // Placeholder ID for an unpopulated headband
					Log.w(TAG, "Not uploading record with headband ID that was not populated.");
					// In a do-while loop, continue jumps to the moveToNext condition, so the
					// skipped record is passed over rather than retried.
					continue;
				}
				// A failed upload or an IOException leaves both timestamps untouched, so the
				// record still matches the query and is tried again on the next upload.
				try {
					record.finalizeRecord();
					boolean didUpload = mApi.uploadSleepRecord(record);
					if (didUpload) {
						ContentValues val = new ContentValues();
						// Setting uploaded_on, with updated_on at the same time, keeps this record out
						// of the query until updated_on moves past it again.
						final long uploadedOn = System.currentTimeMillis();
						val.put("uploaded_on", uploadedOn);
						val.put("updated_on", uploadedOn);
						getContentResolver().update(
								ZeoContract.SleepRecord.CONTENT_URI, 
								val, 
								"_id =? ", 
								new String[] { _id + "" });
						Log.v(TAG, "Uploaded record to melmeVo");
					} else {
						Log.e(TAG, "Failed to upload record to melmeVo");
					}
				} catch (IOException e) {
					Log.e(TAG, "Error loading record to melmeVo");
					e.printStackTrace();
				}
			} while (upload.moveToNext());
		} else {
			Log.i(TAG, "Nothing to upload");
		}
		upload.close();
	}

	private void download() {

		ZeoDatabase zdb = new ZeoDatabase(this);
		final SQLiteDatabase db = zdb.getWritableDatabase();
		
		// -1 is the default when no download has ever completed, and is passed to the API as the
		// starting point.
		final long lastDownloadTime = mPrefs.getLong(PREF_LAST_DOWNLOAD_TIME, -1);
		// The callback is an anonymous class, which can only capture effectively final locals, so
		// the failure flag is a mutable AtomicBoolean rather than a boolean.
		final AtomicBoolean failed = new AtomicBoolean(false);
		
		// Get MobileSleepRecords.
		boolean success = mStreamingApi.getUpdatedSleepRecordsForMobile(
				lastDownloadTime, new MelmeVoStreamingApi.MobileSleepRecordProcessor() {

			@Override
			public void process(MobileSleepRecord record) {
				// Save records
				if (record == null) {
					Log.e(TAG, "Failed to download record");
					failed.set(true);
					return;
				}

				final long startTime = record.getBedTime();
				final long melmevoStartTime = record.getMelmevoStartTimestamp();
				// A record that cannot be converted is skipped without setting failed, so it does
				// not hold back the saved download time.
				ContentValues val = record.toContentValues();
				if (val == null) {
					Log.e(TAG, "Failure to convert sleep record to content values.");
					return;
				}

				// Nights are matched on the melmeVo start timestamp, so a night already stored is
				// not inserted twice.
				final Cursor c = db.query("sleep_records", 
						new String[] { "_id" },
						"start_of_night_melmevo ==? ",
						new String[] { Long.toString(melmevoStartTime) },
						null, null, null);
				if (c.getCount() == 0) {
					final long currentTime = System.currentTimeMillis();
					
					val.put("created_on", currentTime);
					val.put("updated_on", currentTime);
					val.put("source", ZeoContract.SleepRecord.SOURCE_REMOTE);

					// The record joins an existing sleep event found by its bed time, or a new
					// event is inserted from the same values.
					long sleepEvent = ZeoProvider.sleepEventFind(db, startTime);
					if (sleepEvent == -1) {
						sleepEvent = ZeoProvider.sleepEventInsert(db, val);
					}
					
					// Leaving here does not set failed, so the download time still advances past
					// this record.
					if (sleepEvent == -1) {
						Log.w(TAG, "Could not create or find sleep event; aborting.");
						c.close();
						return;
					}
					
					val.put("sleep_event_id", sleepEvent);
					
					// db.insert returns -1 on failure instead of throwing; setting failed keeps
					// the saved time, so the next download asks from the same point and nights
					// already stored are then skipped by the timestamp check.
					long successRow = db.insert("sleep_records", null, val);
					if (successRow == -1) {
						Log.w(TAG, "Failed to insert a record (constraint violation?)");
						failed.set(true);
						c.close();
						return;
					}
					Log.i(TAG, "Inserted to database record with values: " + val.toString());
				} else {
					Log.d(TAG, "Already have read for melmevo start timestamp: " + melmevoStartTime);
				}
				c.close();
			}
		});
		// The saved time only moves forward when the stream finished and no record set failed;
		// otherwise the same window is fetched again next time.
		if (success) {
			if (!failed.get()) {
				long currentTime = System.currentTimeMillis();
				Log.d(TAG, "Last download time was: " + lastDownloadTime + " now set to: " + currentTime);
				mPrefs.edit().putLong(PREF_LAST_DOWNLOAD_TIME, currentTime).commit();
			} else {
				Log.d(TAG, "Failed to recover all files from melmeVo when lastDownloadTime: " + lastDownloadTime);
			}
		} else {
			Log.e(TAG, "Failed to download list of nights");
		}
		
		// Observers of both URIs are notified whatever the outcome, since some rows may have been
		// written even on a partial failure.
		getContentResolver().notifyChange(ZeoContract.SleepEvent.CONTENT_URI, null);
		getContentResolver().notifyChange(ZeoContract.SleepRecord.CONTENT_URI, null);
		db.close();
	}

	public static void scheduleDownloadSync(Context context) {
		Log.d(TAG, "Scheduling the next sync.");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent sync = new Intent(context, SyncService.class);
		sync.setAction(SyncService.ACTION_SYNC_SCHEDULED_DOWNLOAD);
		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for this
		// service intent, so repeated calls leave one scheduled sync rather than several.
		PendingIntent syncPendingIntent = PendingIntent.getService(context, 0, 
				sync, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(System.currentTimeMillis());
		Calendar cal = (Calendar) nowCal.clone();
		cal.set(Calendar.HOUR_OF_DAY, SYNC_HOUR_OF_DAY);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// At 07:30 the 05:00 target is already past, so it moves to 05:00 tomorrow; at 03:10 it
		// stays 05:00 today. At exactly 05:00:00.000 it is not before now, so the alarm is set for
		// the current moment.
		if (cal.before(nowCal)) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		Log.d(TAG, "Schedule timestamp is: " + cal.getTimeInMillis());
		Log.d(TAG, "Calendar is: " + cal);
		
	    // RTC uses wall-clock time and does not wake the device, so a sleeping device runs the
	    // sync when it next wakes.
	    am.set(AlarmManager.RTC, cal.getTimeInMillis(), syncPendingIntent);
	}
}
