/*
 * Signs in from the two text fields. The button starts LoginAsyncTask, which shows a spinner and
 * checks the credentials with MelmeVoApi off the main thread. Back on the main thread, it either
 * stores them obscured and opens the success screen, or shows an error dialog.
 */
package com.melmevo.android.api;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.melmevo.android.R;
import com.melmevo.android.utility.ObscuredSharedPreferences;

/**
 * Signs in to an existing account: the email and password are checked with the web service and, when
 * accepted, stored for syncing.
 */
public class MelmeVoLoginActivity extends FragmentActivity {
	private static final int PROGRESS_DIALOG_ID = 1;

	private TextView mEmailText;
	private TextView mPasswordText;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_melmevo_login);
		mEmailText = (TextView) findViewById(R.id.username);
		mPasswordText = (TextView) findViewById(R.id.password);
		findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order email, password is the order in which doInBackground reads args.
				new LoginAsyncTask().execute(mEmailText.getText().toString(), mPasswordText.getText().toString());
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != PROGRESS_DIALOG_ID) {
			return null;
		}
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.sign_in_progress));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner stays until onPostExecute dismisses it.
		pd.setCancelable(false);
		return pd;
	}

	class LoginAsyncTask extends AsyncTask<String, Void, Boolean> {
		private String mEmail;
		private String mPassword;

		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG_ID);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// Kept in fields so onPostExecute can store exactly the values that were checked.
			mEmail = args[0];
			mPassword = args[1];
			return new MelmeVoApi(mEmail, mPassword).login();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			dismissDialog(PROGRESS_DIALOG_ID);
			if (success) {
				// Stored under "email" and "password" in the default preferences, encrypted by
				// ObscuredSharedPreferences.
				new ObscuredSharedPreferences(MelmeVoLoginActivity.this,
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()))
						.edit().putString("email", mEmail).putString("password", mPassword).commit();
				// new_account false makes the success screen show the connected text rather than
				// the activation text.
				startActivity(new Intent(MelmeVoLoginActivity.this, MelmeVoSuccessActivity.class)
						.putExtra("new_account", false));
				// Finished so that leaving the success screen does not return to the login form.
				finish();
			} else {
				MelmeVoCreateAccountActivity.showErrorDialog(MelmeVoLoginActivity.this, R.string.login_failure);
			}
		}
	}
}
