/*
 * Shows the retro tracking screen from its layout and styles its clock. The bundled bedside font
 * is applied to both the clock and its off-state text view, and the clock gets two time format
 * strings in strftime-style notation.
 */
package com.melmevo.android.retro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.melmevo.android.R;
import com.melmevo.android.views.DigitalClock;

public class RetroActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.retro_track);
		
		setupClock();
	}
	
	private void setupClock() {
        DigitalClock clock = (DigitalClock) findViewById(R.id.digitalClock);
        Typeface font = Typeface.createFromAsset(getAssets(), "ZeoBedside.ttf");
        clock.setTypeface(font);
        clock.setFormatStrings("%-l:%M", "%-k:%M");
        TextView clockOff = (TextView) findViewById(R.id.digitalClockOff);
        clockOff.setTypeface(font);
    }
}
