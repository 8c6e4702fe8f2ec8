/*
 * Collects an email, a password, and an optional birthdate and gender for a new account, and
 * checks them locally. It then posts them as a URL-encoded form from an AsyncTask while a
 * non-cancelable spinner dialog is shown. The background step maps the trimmed plain-text reply to
 * a CreationResult. Back on the UI thread, onPostExecute either saves the credentials in
 * ObscuredSharedPreferences and opens the success screen, or shows an error dialog. The date
 * picker state lives in mYear, mMonth and mDay, which onDateSet updates and getDateString formats.
 */
package com.melmevo.android.api;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melmevo.android.R;
import com.melmevo.android.utility.ObscuredSharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MelmeVoCreateAccountActivity extends FragmentActivity {
	
	
	/**
	 * IDs shared by showDialog, onCreateDialog and dismissDialog.
	 */
	private static final int DATE_DIALOG_ID = 1;
	private static final int PROGRESS_DIALOG_ID = 2;
	
	SharedPreferences mPreferences = null;
	ObscuredSharedPreferences mSecurePrefs = null;
	
	/**
	 * mMonth is zero-based, as in Calendar and DatePicker; getDateString adds one before
	 * formatting.
	 */
	private int mYear, mMonth, mDay;
	private RadioGroup mGenderGroup;
	private TextView mEmailText, mPasswordText;
	private AccountCreationAsyncTask mTask;
	private TextView mBirthdateText;
	private TextView mPasswordConfirmText;

	/**
	 * Separates a picked birthdate from the default of today set in onCreate; without it, today's
	 * date would be sent as the birthdate.
	 */
	private boolean hasSetBirthdate;
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            hasSetBirthdate = true;
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            mBirthdateText.setText(DateFormat.getDateFormat(MelmeVoCreateAccountActivity.this)
            		.format(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime()));
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_melmevo_create_account);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
		mSecurePrefs = new ObscuredSharedPreferences(this, mPreferences);
		
		mBirthdateText = (TextView) findViewById(R.id.birthdate);
		mEmailText = (TextView) findViewById(R.id.email);
		mPasswordText = (TextView) findViewById(R.id.password);
		mPasswordConfirmText = (TextView) findViewById(R.id.password_confirm);
		mGenderGroup = (RadioGroup) findViewById(R.id.gender_group);
		
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateUserInfo()) {
					// Birthdate and gender are optional; a null for either is passed through, and
					// the background task then leaves that form field out.
					createAccount(mEmailText.getText().toString(), mPasswordText.getText().toString(),
							hasSetBirthdate ? getDateString() : null, getGenderString());
				}
			}
			
		});
		
		// Setup the date picker
		final Calendar c = Calendar.getInstance();
        // Seeds the picker with today's date, so the dialog opens there when nothing has been
        // picked yet.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        findViewById(R.id.birthdate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
				
			}
        	
        });

        
	}
	
	/**
	 * Builds MM-dd-yyyy with zero padding on month and day; for example mMonth 2, mDay 7, mYear
	 * 1980 gives "03-07-1980".
	 */
	private String getDateString() {
		final StringBuilder date = new StringBuilder();
		if (mMonth + 1 < 10)
			date.append("0");
		date.append(mMonth + 1);
		date.append("-");
		if (mDay < 10)
			date.append("0");
		date.append(mDay);
		date.append("-");
		date.append(mYear);
		
		return date.toString();
	}
	
	private String getGenderString() {
		final String gender;
		
		// When no button is checked, the id is -1 and falls to default, so gender becomes null and
		// is not sent.
		switch (mGenderGroup.getCheckedRadioButtonId()) {
		case R.id.male:
			gender = "M";
			break;
		case R.id.female:
			gender = "F";
			break;
		default:
			gender = null;
			break;
		}
		
		return gender;
	}
	
	private boolean validateUserInfo() {
		boolean result = false;
		if (mEmailText.getText().toString().contains("@") && mEmailText.getText().length() >= 5) {
			if (mPasswordText.getText().length() == 0) {
				showErrorDialog(MelmeVoCreateAccountActivity.this, R.string.empty_password);
			} else if (!mPasswordConfirmText.getText().toString().equals(mPasswordText.getText().toString())) {
				showErrorDialog(MelmeVoCreateAccountActivity.this, R.string.no_password_match);
			} else {
				result = true;
			}
		} else {
			showErrorDialog(this, R.string.invalid_email);
		}
		return result;
	}
	
	
	/**
	 * Static with package access, so it can be called without an instance of this activity; the OK
	 * button has no listener and simply closes the dialog.
	 */
	static void showErrorDialog(Context c, int errorMessageId) {
		new AlertDialog.Builder(c).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(errorMessageId).setPositiveButton(android.R.string.ok, null).show();
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog result;
		switch (id) {
		case DATE_DIALOG_ID:
		    
		    result = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		    break;
		    
		case PROGRESS_DIALOG_ID:
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.creating_account_progress));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cannot be cancelled by the user while the task runs; onPostExecute dismisses it by
			// the same ID.
			pd.setCancelable(false);
			result = pd;
			break;

		default:
		    result = null;
		    break;
		}
		return result;
	}
	
	
	public void createAccount(final String email, final String password, final String dob, final String gender) {
		mTask = new AccountCreationAsyncTask();
		mTask.execute(email, password, dob, gender);
	}
	
	private enum CreationResult {
		SUCCESS, EMAIL_DUPLICATE, SITE_ERROR, CONNECTION_ERROR
	}
	
	class AccountCreationAsyncTask extends AsyncTask<String, Void, CreationResult> {
		private static final String URL = "https://mysleep.example/admin/createAccount.cfm";
		private static final String SUCCESS = "OK";
		private static final String EMAIL_USED = "ERROR";

		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG_ID);
		}

		@Override
		protected CreationResult doInBackground(String... args) {
			CreationResult result;
		    final HttpClient httpclient = new DefaultHttpClient();
			// Arguments arrive in createAccount's order: email, password, dob, gender. A capacity
			// of 4 covers the most fields ever sent, since dob and gender are added only when
			// non-null.
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("email", args[0]));
			nameValuePairs.add(new BasicNameValuePair("password", args[1]));
			
			if (args[2] != null) {
                nameValuePairs.add(new BasicNameValuePair("dob", args[2]));
            }

            if (args[3] != null) {
                nameValuePairs.add(new BasicNameValuePair("gender", args[3]));
            }

            final HttpPost httppost = new HttpPost(URL);
            
            try {
              // The form is encoded as UTF-8, and an encoding failure is an IOException, so it
              // also ends as CONNECTION_ERROR.
              httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
              final HttpResponse response = httpclient.execute(httppost);
              // Trimmed so surrounding whitespace does not break the exact matches: "OK" gives
              // SUCCESS, "ERROR" gives EMAIL_DUPLICATE, and anything else gives SITE_ERROR.
              final String responseBody = EntityUtils.toString(response.getEntity()).trim();
              
              if (responseBody.equals(SUCCESS)) {
            	  result = CreationResult.SUCCESS;
              } else if (responseBody.equals(EMAIL_USED)) {
            	  result = CreationResult.EMAIL_DUPLICATE;
              } else {
            	  result = CreationResult.SITE_ERROR;
              }
            } catch (ClientProtocolException e) {
            	result = CreationResult.CONNECTION_ERROR;
            } catch (IOException e) {
            	result = CreationResult.CONNECTION_ERROR;
            } finally {
            	// Runs on success and on every failure path, releasing the client's connections
            	// before the result is returned.
            	httpclient.getConnectionManager().shutdown();
            }
            
            return result;
        }

        @Override
        protected void onPostExecute(CreationResult result) {

        	dismissDialog(PROGRESS_DIALOG_ID);
        	switch(result) {
        	case SUCCESS:
        		final Intent i = new Intent(MelmeVoCreateAccountActivity.this, MelmeVoSuccessActivity.class);
        		i.putExtra("new_account", true);
        		
        		// Email and password are read again from the text fields at completion, not taken
        		// from the task arguments; commit writes them synchronously before the next screen
        		// starts.
        		mSecurePrefs.edit().putString("email", mEmailText.getText().toString()).putString("password", mPasswordText.getText().toString()).commit();
        		startActivity(i);
        		finish();
        		break;
        		
        	case EMAIL_DUPLICATE:
        		showErrorDialog(MelmeVoCreateAccountActivity.this, R.string.duplicate_email);
        		break;
        		
        	case SITE_ERROR:
        		showErrorDialog(MelmeVoCreateAccountActivity.this, R.string.melmevo_unavailable);
        		break;
        		
        	case CONNECTION_ERROR:
        		showErrorDialog(MelmeVoCreateAccountActivity.this, R.string.connection_fail);
        		break;
        	
    		default:
    			break;
        			
            }
        	
        }
		
	}
	
}
