package com.melmevo.android.api;

import com.melmevo.android.Log;
import com.melmevo.zeo.utility.ZeoJsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of the web service's sleeper API: a GET of the action with its parameters, sent with the
 * user's credentials by preemptive Basic auth, whose JSON body holds the answer under "response".
 */
public class MelmeVoRequest {

	private static final String TAG = MelmeVoRequest.class.getSimpleName();
	static final String HOST = "mysleep.example";
	static final int PORT = 8080;
	private static final String API_URL = "https://" + HOST + ":" + PORT + "/zeows/api/v1/sleeperService/";
	private static final String API_KEY = "YOUR_API_KEY";

	private final String mActionName;
	private final String mUsername;
	private final String mPassword;
	private final List<NameValuePair> mParameters = new ArrayList<NameValuePair>();
	private JSONObject mResponse;

	public MelmeVoRequest(String actionName, String username, String password) {
		mActionName = actionName;
		mUsername = username;
		mPassword = password;
		mParameters.add(new BasicNameValuePair("key", API_KEY));
	}

	public void addParameter(String name, String value) {
		mParameters.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Sends the request and returns the answer, whatever its status. The caller consumes its entity.
	 */
	HttpResponse execute() throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getCredentialsProvider().setCredentials(new AuthScope(HOST, PORT),
				new UsernamePasswordCredentials(mUsername, mPassword));
		httpclient.addRequestInterceptor(MelmeVoApi.preemptiveAuth, 0);
		return httpclient.execute(new HttpGet(API_URL + mActionName + "?"
				+ URLEncodedUtils.format(mParameters, "utf-8")));
	}

	/**
	 * Runs the request on the caller's thread. Afterwards {@link #isValid()} tells whether it succeeded.
	 */
	public void run() {
		mResponse = null;
		try {
			HttpResponse response = execute();
			String body = EntityUtils.toString(response.getEntity(), "utf-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.w(TAG, mActionName + " answered " + response.getStatusLine());
				return;
			}
			mResponse = ZeoJsonParser.extractResponse(new JSONObject(body));
		} catch (IOException e) {
			Log.w(TAG, "Failure to reach the API for " + mActionName, e);
		} catch (JSONException e) {
			Log.w(TAG, "Failure to parse the answer to " + mActionName, e);
		}
	}

	/** True only when the call went through, the credentials were accepted and the body parsed. */
	public boolean isValid() {
		return mResponse != null;
	}

	/** The object under the body's "response", or null unless valid. */
	public JSONObject getResponse() {
		return mResponse;
	}
}
