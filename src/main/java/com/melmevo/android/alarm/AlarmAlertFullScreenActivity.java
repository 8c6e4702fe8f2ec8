package com.melmevo.android.alarm;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * The ringing alarm's screen shown over the lock screen, turning the screen on.
 */
public class AlarmAlertFullScreenActivity extends AlarmAlertActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
