/*
 * Wraps a remote sleep-data web service behind typed Java calls. Each query method builds a
 * MelmeVoRequest from an action name and the stored username and password, optionally adds
 * parameters, runs it synchronously, and checks isValid before reading its JSON response. Private
 * helpers share that pattern by result kind (integer value, sleep stats, sleep record), and static
 * JSON helpers turn the response into Date arrays, SleepStats or SleepRecord objects. Failures are
 * logged and reported as null, or -1 for integer values. Uploading a headband record works
 * differently: it serializes the record into a fixed-size buffer and posts it as a multipart file
 * with Apache HttpClient, adding basic credentials up front through a shared request interceptor.
 */
package com.melmevo.android.api;

import com.melmevo.android.Log;
import com.melmevo.android.upload.ZeoUploadRecord;
import com.melmevo.zeo.utility.ZeoJsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelmeVoApi {

	private static final String TAG = MelmeVoApi.class.getSimpleName();
	/**
	 * Pattern for every date sent as a request parameter, so 5 March 2012 becomes "2012-03-05"; a
	 * new SimpleDateFormat is created at each use rather than shared.
	 */
	private static final String ISO_DATE = "yyyy-MM-dd";
	
	/**
	 * Credentials are fixed at construction and passed to every request and to the upload; nothing
	 * in this class changes them afterwards.
	 */
	private final String mUsername;
	private final String mPassword;
	
	
	/**
	 * Only stores the credentials; no network traffic happens until a request method runs, and
	 * login() is the call that checks them.
	 */
	public MelmeVoApi(String username, String password) {
       mUsername = username;
       mPassword = password;
       
    }
	
	
	/////////////////////////////////////////////////
	// INTEGER VALUE METHODS
	/////////////////////////////////////////////////
	
	public int getOverallAverageDayFeelScore() {
		// Returns the server's "value" integer, or -1 when the request is invalid or the field
		// cannot be read as an int.
		return requestIntValue("getOverallAverageDayFeelScore");
	}
	
	public int getOverallAverageMorningFeelScore() {
		return requestIntValue("getOverallAverageMorningFeelScore");
	}
	
	public int getOverallAverageSleepStealerScore() {
		return requestIntValue("getOverallAverageSleepStealerScore");
	}
	
	public int getOverallAverageZqScore() {
		// The action name sent here writes ZQ in capitals, unlike the method name; only the action
		// string reaches the server.
		return requestIntValue("getOverallAverageZQScore");
	}
	
	
	/////////////////////////////////////////////////
	// DATE METHODS
	/////////////////////////////////////////////////
	
	public Date[] getAllDatesWithSleepData() {
		// Null means the request or the parsing failed; an empty date list still gives a
		// zero-length array.
		Date[] result = null;
		MelmeVoRequest request;
		
		request = new MelmeVoRequest("getAllDatesWithSleepData", mUsername, mPassword);
		request.run();
		
		if (request.isValid()) {
			result = extractDatesFromJson(request.getResponse());
		}
		
		return result;
	}
	
	/**
	 * Either bound may be null, and that parameter is then left out of the request entirely.
	 */
	public Date[] getDatesWithSleepDataInRange(Date dateFrom, Date dateTo) {
		Date[] result = null;
		MelmeVoRequest request;
		
		request = new MelmeVoRequest("getDatesWithSleepDataInRange", mUsername, mPassword);
	
		if (dateFrom != null) {
			request.addParameter("dateFrom", new SimpleDateFormat(ISO_DATE).format(dateFrom));
		}
		if (dateTo != null) {
			request.addParameter("dateTo", new SimpleDateFormat(ISO_DATE).format(dateTo));
		}
		
		request.run();
		
		if (request.isValid()) {
			result = extractDatesFromJson(request.getResponse());
		}
		
		return result;
	}
	
	
	/////////////////////////////////////////////////
	// SLEEP STATS and RECORD METHODS
	/////////////////////////////////////////////////
	
	public SleepStats getSleepStatsForDate(Date date) {
		// A null date returns null without contacting the server, and the same holds for every
		// date-based stats and record lookup below.
		return requestSleepStatsByDate("getSleepStatsForDate", date);
	}
	
	public SleepRecord getSleepRecordForDate(Date date) {
		return requestSleepRecordByDate("getSleepRecordForDate", date);
	}
	
	public SleepStats getPreviousSleepStats(Date date) {
		return requestSleepStatsByDate("getPreviousSleepStats", date);
	}
	
	public SleepRecord getPreviousSleepRecord(Date date) {
		return requestSleepRecordByDate("getPreviousSleepRecord", date);
	}
	
	public SleepStats getNextSleepStats(Date date) {
		return requestSleepStatsByDate("getNextSleepStats", date);
	}
	
	public SleepRecord getNextSleepRecord(Date date) {
		return requestSleepRecordByDate("getNextSleepRecord", date);
	}
	
	/**
	 * Earliest and latest lookups send no parameter, only the action name.
	 */
	public SleepStats getEarliestSleepStats() {
		return requestSleepStats("getEarliestSleepStats");
	}
	
	public SleepRecord getEarliestSleepRecord() {
		return requestSleepRecord("getEarliestSleepRecord");
	}
	
	public SleepStats getLatestSleepStats() {
		return requestSleepStats("getLatestSleepStats");
	}
	
	public SleepRecord getLatestSleepRecord() {
		return requestSleepRecord("getLatestSleepRecord");
	}

	public MobileSleepRecord[] getUpdatedSleepRecordsForMobile(Date date) {
		MobileSleepRecord[] result = null;
		MelmeVoRequest request;
		SimpleDateFormat formatter;
		
		request = new MelmeVoRequest("getUpdatedSleepRecordsForMobile", mUsername, mPassword);
		formatter = new SimpleDateFormat(ISO_DATE);	
		// Unlike the other date methods, a null date is not skipped but sent as the literal "0".
		request.addParameter("date", (date != null) ? formatter.format(date) : "0" );

		request.run();
		if (request.isValid()) {
			try {
				// Expects {"sleepRecords": {"sleepRecordMobile": [...]}}; if either level is
				// missing or of the wrong type, the outer catch runs and the method returns null.
				JSONArray records = request.getResponse().getJSONObject("sleepRecords").getJSONArray("sleepRecordMobile");
				MobileSleepRecord record;
				// The array matches the JSON length, and an element that fails to parse leaves a
				// null slot while the rest still fill in. For example, three entries with a
				// malformed second one give [r0, null, r2], so callers must check each entry.
				result = new MobileSleepRecord[records.length()];
				
				for (int i = 0; i < result.length; i++) {
					try {
						record = new MobileSleepRecord(records.getJSONObject(i));
						result[i] = record;
					} catch (JSONException e) {
						Log.w(TAG, "Failure to extract sleep record from JSON.");
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "Failure to extract sleep records from JSON.");
				e.printStackTrace();
			}
		} else {
			Log.w(TAG, "Failure to download sleep records from API.");
		}
		return result;		
	}
	
	/////////////////////////////////////////////////
	// AUTHENTICATION METHODS
	/////////////////////////////////////////////////
	
	public boolean login() {
		// Credentials are verified by making a real integer request; any valid response counts as
		// a successful login.
		MelmeVoRequest request = new MelmeVoRequest("getOverallAverageZQScore", mUsername, mPassword);
		request.run();
		
		return request.isValid();
	}
	
	/**
	 * Every request carries the credentials itself and no session is kept, so there is nothing to
	 * undo here.
	 */
	public void logout() {
		//NOOP
	}
	
	
	/////////////////////////////////////////////////
	// REQUEST helper methods
	/////////////////////////////////////////////////

	private int requestIntValue(final String actionName) {
		// -1 is the failure value, so a genuine -1 from the server cannot be told apart from a
		// failure.
		int result = -1;
		MelmeVoRequest request;
		try {
			request = new MelmeVoRequest(actionName, mUsername, mPassword);
			request.run();
			
			if (request.isValid()) {
				result = request.getResponse().getInt("value");
			}
		} catch (JSONException e) {
			Log.w(TAG, "Failure to recover integer value from json data.");
			e.printStackTrace();
		}
		return result;
	}	
	
	private SleepStats requestSleepStats(final String actionName){
		SleepStats result = null;
		MelmeVoRequest request;
		request = new MelmeVoRequest(actionName, mUsername, mPassword);
		request.run();
		if (request.isValid()) {
			result =  extractSleepStatsFromJson(request.getResponse());
		}
		return result;
	}
	
	private SleepRecord requestSleepRecord(final String actionName) {
		SleepRecord result = null;
		MelmeVoRequest request = new MelmeVoRequest(actionName, mUsername, mPassword);
		request.run();
		
		if (request.isValid()) {
			result = extractSleepRecordFromJson(request.getResponse());
		}
		
		return result;
	}
	
	private SleepStats requestSleepStatsByDate(final String actionName, Date date){
		SleepStats result = null;
		MelmeVoRequest request;
		
		if (date != null) {
			request = new MelmeVoRequest(actionName, mUsername, mPassword);
			request.addParameter("date", new SimpleDateFormat(ISO_DATE).format(date));
			request.run();
			if (request.isValid()) {
				result =  extractSleepStatsFromJson(request.getResponse());
			}
		}
		
		return result;
	}
	
	private SleepRecord requestSleepRecordByDate(final String actionName, Date date) {
		SleepRecord result = null;
		MelmeVoRequest request;
		
		if (date != null) {
			request = new MelmeVoRequest(actionName, mUsername, mPassword);
			request.addParameter("date", new SimpleDateFormat(ISO_DATE).format(date));
			request.run();
			
			if (request.isValid()) {
				result = extractSleepRecordFromJson(request.getResponse());
			}
		}
		
		return result;
	}
	
	/////////////////////////////////////////////////
	// JSON helper methods
	/////////////////////////////////////////////////
	
	private static Date[] extractDatesFromJson(final JSONObject response) {
		Date[] result = null;
		JSONArray dates;
		try {
			// Expects {"dateList": {"date": [...]}}; each element is an object handed to
			// ZeoJsonParser.parseDate, whose millisecond value becomes the Date.
			dates = response.getJSONObject("dateList").getJSONArray("date");
			result = new Date[dates.length()];
			
			JSONObject ymd;
			
			for(int i = 0; i < result.length; i++) {
				// {year, month 1-12, day}, local midnight
				ymd = dates.getJSONObject(i);
				result[i] = new Date(ZeoJsonParser.parseDate(ymd));
			}
		} catch (JSONException e) {
			Log.w(TAG, "Failure to recover all dates from json data.");
			e.printStackTrace();
			// Drops any partly filled array, so a failure midway through the list yields null
			// rather than an array with trailing null entries.
			result = null;
		}
		
		return result;
	}
	
	private static SleepStats extractSleepStatsFromJson(final JSONObject response) {
		SleepStats result = null;
		JSONObject sleepStats;
		try {
			sleepStats = response.getJSONObject("sleepStats");
			// A JSONException thrown by the SleepStats constructor is caught below as well, so a
			// malformed stats object also yields null.
			result = new SleepStats(sleepStats);
		
		} catch (JSONException e) {
			Log.w(TAG, "Failure to extract sleep stats from JSON.");
			e.printStackTrace();
		}
		
		return result;
	}
	
	private static SleepRecord extractSleepRecordFromJson(final JSONObject response) {
		SleepRecord result = null;
		JSONObject sleepRecord;
		try {
			sleepRecord = response.getJSONObject("sleepRecord");
			// A JSONException from the SleepRecord constructor is caught as well and yields null.
			result = new SleepRecord(sleepRecord);
		
		} catch (JSONException e) {
			Log.w(TAG, "Failure to extract sleep record from JSON.");
			e.printStackTrace();
		}
		
		return result;
	}

	////////////
	// POST
	////////////

	/** Http request interceptor that sets basic authentication
	 * preemptively when credentials for the target host are known.
	 */
	
        static HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
        	@Override
         public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
	            // All three values come from the execution context that the client fills in for
	            // each request.
	            AuthState authState = (AuthState) context.getAttribute(
	                ClientContext.TARGET_AUTH_STATE);
	            CredentialsProvider credsProvider = (CredentialsProvider) context
	                .getAttribute(ClientContext.CREDS_PROVIDER);
	            HttpHost targetHost = (HttpHost) context.getAttribute(
	                ExecutionContext.HTTP_TARGET_HOST);
	
	            // Acts only while no scheme has been chosen. It then installs BasicScheme with the
	            // credentials registered for this host and port, so the Authorization header goes
	            // out on the first request instead of after a 401. With no matching credentials,
	            // the request is sent unauthenticated.
	            if (authState.getAuthScheme() == null) {
	                // The scope must equal the one registered in uploadSleepRecord
	                // (MelmeVoRequest.HOST and PORT) for the lookup to find credentials; any other
	                // host or port finds none.
	                AuthScope authScope = new AuthScope(
	                    targetHost.getHostName(), 
	                    targetHost.getPort());
	                Credentials creds = credsProvider.getCredentials(authScope);
	                if (creds != null) {
	                    authState.setAuthScheme(new BasicScheme());
	                    authState.setCredentials(creds);
	                }
	            }
	        }
        }; 
        
        /**
         * Uploads a ZeoUploadRecord to the zeo servers.
         * Uses preemptiveAuth HttpRequestInterceptor to
         * get user credentials on request.
         */
	public boolean uploadSleepRecord(ZeoUploadRecord record) {
            // Fixed upload endpoint, with the key carried in the query string.
            final String url = 
                    "https://mysleep.example:8080/zeows/api/v1/sleeperService/uploadDatFile?key="
                            + "YOUR_API_KEY";

            // The buffer size is ZEO_REC_SAVE_DATA_SIZE; record.write fills it, and the whole
            // array is uploaded whatever the number of bytes written.
            final byte[] bytes = new byte[ZeoUploadRecord.ZEO_REC_SAVE_DATA_SIZE];
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            try {
                // A serialization failure aborts before any network work and returns false.
                record.write(buf);
            } catch (IOException e) {
                Log.w(TAG, "Failure to write zeo record to SD card.");
                e.printStackTrace();
                return false;
            }

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
           
            // Credentials are scoped to the request host and port, and the interceptor looks them
            // up by that scope.
            httpclient.getCredentialsProvider().setCredentials(
                new AuthScope(MelmeVoRequest.HOST, MelmeVoRequest.PORT), 
                new UsernamePasswordCredentials(mUsername, mPassword));
            BasicHttpContext localcontext = new BasicHttpContext();
            // Generate BASIC scheme object and stick it to the execution context
            BasicScheme basicAuth = new BasicScheme();
            localcontext.setAttribute("preemptive-auth", basicAuth);
             
            // Add as the first request interceptor
            httpclient.addRequestInterceptor(preemptiveAuth, 0);
            
            // Sends the bytes as a part named "datafile" with filename ZEO.DAT, using
            // browser-compatible multipart mode.
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.addPart("datafile", new ByteArrayBody(bytes, 
                    "application/octet-stream", "ZEO.DAT"));

            HttpPost post = new HttpPost(url);
            post.setEntity(entity);

            try {
                Log.v(TAG, "Attempting to send HTTP post.");
                response = httpclient.execute(post);

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    Log.v(TAG, "Http status code was OK.");
                } else {
                    Log.v(TAG, "Http status code was not ok: " + statusCode);
                }
                // The body is read only for logging, in 512-byte chunks decoded with the platform
                // default charset, until read returns zero or -1.
                StringBuilder builder = new StringBuilder();
                InputStream is = response.getEntity().getContent(); 
                byte[] buffer = new byte[512];
                int bytesRead;
                builder.append("HttpclientConnection Response :\n\n");
                while (true) {
                    bytesRead = is.read(buffer, 0, buffer.length);

                    if (bytesRead <= 0) {
                        break;
                    }
                    builder.append(new String(buffer, 0, bytesRead));
                }
                Log.v(TAG, "response content: " + builder.toString());
                // Success means exactly HTTP 200; any other status returns false after the body
                // has been logged.
                return statusCode == HttpStatus.SC_OK;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the return inside try, so connections are
                // released; the exception paths then fall through to return false.
                httpclient.getConnectionManager().shutdown();
            }               

            return false;   
        }

}
