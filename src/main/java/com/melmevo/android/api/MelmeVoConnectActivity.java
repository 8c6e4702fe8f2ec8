/*
 * The first screen for connecting to the service. Its login button always opens the login screen
 * and closes this one. The account-creation option is wired up only when the headband content
 * provider has at least one row, and hidden otherwise. The check runs in onResume, so it is
 * repeated whenever the screen comes back to the foreground.
 */
package com.melmevo.android.api;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmevo.android.Log;
import com.melmevo.android.R;
import com.melmevo.android.data.ZeoContract;

public class MelmeVoConnectActivity extends FragmentActivity {

	private static final String TAG = MelmeVoConnectActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_melmevo_connect);
		
		findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MelmeVoConnectActivity.this, MelmeVoLoginActivity.class);
				startActivity(i);
				finish();
			}
			
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the row count matters, so the query projects just "_id" and closes the cursor right
		// after counting.
		final Cursor cursor = getContentResolver().query(ZeoContract.Headband.CONTENT_URI, new String[] { "_id" }, null, null, null);
		final int headbandCount = cursor.getCount();
		cursor.close();
		
		if (headbandCount > 0) {
			findViewById(R.id.button_create_account).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(MelmeVoConnectActivity.this, MelmeVoCreateAccountActivity.class);
					startActivity(i);
					finish();
				}
				
			});
		} else {
			final TextView newToMelmevo = (TextView) findViewById(R.id.text_new_to_melmevo);
			final Button createAccount = (Button) findViewById(R.id.button_create_account);
			
			// Guards against layouts lacking these views, logging instead of throwing.
			if (newToMelmevo != null && createAccount != null) {
				newToMelmevo.setVisibility(View.GONE);
				createAccount.setVisibility(View.GONE);
			} else {
				Log.w(TAG, "Could not recover elements from layout. Something is wrong.");
			}
			
			
		}
	}
}
