/*
 * Shows the outcome of account creation or sign-in, choosing both texts from the boolean extra
 * new_account.
 */
package com.melmevo.android.api;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.melmevo.android.R;

/**
 * Confirms a new account (check your email to activate it) or a sign-in (you are connected).
 */
public class MelmeVoSuccessActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_melmevo_success);
		// A missing extra counts as false, so such an intent gets the sign-in texts.
		final boolean newAccount = getIntent().getBooleanExtra("new_account", false);
		((TextView) findViewById(R.id.bold_text)).setText(newAccount ? R.string.your_account_created
				: R.string.you_are_connected);
		((TextView) findViewById(R.id.body_text)).setText(newAccount
				? R.string.to_activate_your_account_check_your_email_for_message_from_melmevo
				: R.string.your_sleep_data_will_be_automatically_synchronized_with_melmevo);
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen; when it was reached from MelmeVoLoginActivity, that screen
				// has already finished itself.
				finish();
			}
		});
	}
}
