/*
 * Shows a first-run screen with three paths: pair a mobile headband, connect a bedside unit, or
 * open a shop page in a browser. While the screen is visible it polls the content provider.
 * onResume posts the first check message. handleMessage counts headband and sleep-record rows,
 * then either posts itself again or opens HomeActivity once either count is non-zero. onPause
 * removes any pending check, so polling stops while the screen is hidden.
 */
package com.melmevo.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melmevo.android.api.MelmeVoConnectActivity;
import com.melmevo.android.data.ZeoContract;

public class WelcomeActivity extends FragmentActivity {
    private static final String URL_SHOP = "http://www.shop.example/sleep/shop/sleep-manager/mobile/sleep-manager-mobile.html";

    /**
     * Delay in milliseconds between provider checks, so the screen polls about five times a second
     * while both tables stay empty.
     */
    private static final long WELCOME_NEEDED_CHECK_DELAY = 200;
    /**
     * Message code for the polling loop. onPause removes messages by this code, so every repost
     * must use it.
     */
    private static final int MESSAGE_CHECK_NEEDED = 999;

    /**
     * Created during activity construction on the UI thread, so the provider queries and the
     * navigation below run on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MESSAGE_CHECK_NEEDED:
                // Check if there are no headbands and no sleep records
                Cursor cursor = getContentResolver().query(ZeoContract.Headband.CONTENT_URI, null, null, null, null);
                int headbandCount = cursor.getCount();
                cursor.close();

                cursor = getContentResolver().query(ZeoContract.SleepRecord.CONTENT_URI, null, null, null, null);
                int sleepCount = cursor.getCount();
                cursor.close();

                // If there are no headbands and no records, keep checking
                // regularly until they appear
                if (headbandCount <= 0 && sleepCount <= 0) {
                    // Queue the same check again. The loop ends only when data appears or onPause
                    // removes the message.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_CHECK_NEEDED, null),
                            WELCOME_NEEDED_CHECK_DELAY);

                // Otherwise, the user can start with the home screen
                } else {
                    Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the task and
                    // clears the activities above it, rather than stacking a new instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.button_i_own_zeo_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jump to auto-pairing with a mobile headband
                startActivity(new Intent(WelcomeActivity.this, AutopairActivity.class));
            }
        });

        findViewById(R.id.button_i_own_zeo_bedside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jump to the connect screen with an existing bedside unit
                startActivity(new Intent(WelcomeActivity.this, MelmeVoConnectActivity.class));
            }
        });

        findViewById(R.id.button_i_dont_own_either).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jump to the shop for purchase
                Uri uri = Uri.parse(URL_SHOP);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                // Finishing here removes this screen from the back stack once the shop page has
                // been opened.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sends the task behind other tasks before the default handling finishes this activity, so
        // back leaves the app instead of revealing any screen below.
        moveTaskToBack(true);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling loop while the screen is hidden. onResume starts it again.
        mHandler.removeMessages(MESSAGE_CHECK_NEEDED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts after a short delay, not at once. Each resume posts exactly one message
        // because onPause cleared the previous one.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_CHECK_NEEDED, null),
                WELCOME_NEEDED_CHECK_DELAY);
    }
}
