package com.melmevo.android.api;

import com.melmevo.android.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.JsonReader;
import android.util.JsonToken;

/**
 * The streaming twin of {@link MelmeVoApi}: reads the answer element by element, so that a long list
 * of nights is never held in memory at once.
 */
public class MelmeVoStreamingApi {

	private static final String TAG = MelmeVoStreamingApi.class.getSimpleName();
	private static final String ISO_DATE = "yyyy-MM-dd";

	/** Gets each downloaded night; null for a night that failed to parse. */
	public interface MobileSleepRecordProcessor {
		void process(MobileSleepRecord record);
	}

	private final String mUsername;
	private final String mPassword;

	public MelmeVoStreamingApi(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	/**
	 * Hands each night updated since the day of {@code lastDownloadTimeMs} (-1 for never) to the
	 * processor. False on an HTTP, credentials or envelope failure.
	 */
	public boolean getUpdatedSleepRecordsForMobile(long lastDownloadTimeMs, MobileSleepRecordProcessor processor) {
		MelmeVoRequest request = new MelmeVoRequest("getUpdatedSleepRecordsForMobile", mUsername, mPassword);
		request.addParameter("date", (lastDownloadTimeMs != -1)
				? new SimpleDateFormat(ISO_DATE).format(new Date(lastDownloadTimeMs)) : "0");
		try {
			HttpResponse response = request.execute();
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.w(TAG, "Download answered " + response.getStatusLine());
				if (entity != null) {
					entity.consumeContent();
				}
				return false;
			}
			JsonReader reader = new JsonReader(new InputStreamReader(entity.getContent(), "UTF-8"));
			try {
				enter(reader, "response");
				enter(reader, "sleepRecords");
				enter(reader, "sleepRecordMobile");
				reader.beginArray();
				while (reader.hasNext()) {
					MobileSleepRecord record = null;
					try {
						record = new MobileSleepRecord((JSONObject) readValue(reader));
					} catch (JSONException e) {
						Log.w(TAG, "Failure to extract sleep record from JSON.", e);
					} catch (ClassCastException e) {
						Log.w(TAG, "Sleep record is not an object.", e);
					}
					processor.process(record);
				}
				reader.endArray();
			} finally {
				reader.close();
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "Failure to download sleep records from API.", e);
		} catch (IllegalStateException e) {
			Log.w(TAG, "Unexpected JSON in the download.", e);
		}
		return false;
	}

	/** Steps into the object at the reader's position and up to the value of its member {@code name}. */
	private static void enter(JsonReader reader, String name) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			if (name.equals(reader.nextName())) {
				return;
			}
			reader.skipValue();
		}
		throw new IOException("No member " + name);
	}

	/** Reads the next value whole, as org.json types. */
	private static Object readValue(JsonReader reader) throws IOException, JSONException {
		final JsonToken token = reader.peek();
		switch (token) {
		case BEGIN_OBJECT:
			JSONObject object = new JSONObject();
			reader.beginObject();
			while (reader.hasNext()) {
				object.put(reader.nextName(), readValue(reader));
			}
			reader.endObject();
			return object;
		case BEGIN_ARRAY:
			JSONArray array = new JSONArray();
			reader.beginArray();
			while (reader.hasNext()) {
				array.put(readValue(reader));
			}
			reader.endArray();
			return array;
		case NUMBER:
			String number = reader.nextString();
			try {
				return Long.valueOf(number);
			} catch (NumberFormatException e) {
				return Double.valueOf(number);
			}
		case BOOLEAN:
			return reader.nextBoolean();
		case NULL:
			reader.nextNull();
			return JSONObject.NULL;
		default:
			return reader.nextString();
		}
	}
}
