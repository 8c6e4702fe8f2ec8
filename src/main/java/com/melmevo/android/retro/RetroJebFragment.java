/*
 * Shows the headband state as one of three images, using a bare ImageView as the whole view and
 * taking status codes through the base class's updateUI hook.
 */
package com.melmevo.android.retro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melmevo.android.R;
import com.melmevo.android.fragments.AbstractHeadbandStatusFragment;

public class RetroJebFragment extends AbstractHeadbandStatusFragment {
	private ImageView mJEB;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No image is set here, so the view stays empty until updateUI first receives one of the
		// mapped statuses.
		mJEB = new ImageView(inflater.getContext());
		return mJEB;
	}
	
	/**
	 * Maps status codes to three images. HEADBAND_NOT_PAIRED leaves the current image in place.
	 */
	@Override
	protected void updateUI(int status) {
		switch (status) {
			case BLUETOOTH_UNAVAILABLE:
			case BLUETOOTH_OFF:
			case BLUETOOTH_LOADING:
			case HEADBAND_DISCONNECTED:
			case HEADBAND_CHARGING:
				mJEB.setImageResource(R.drawable.retro_jeb_disconnected);
				break;
			case HEADBAND_NEVER_DOCKED:
			case HEADBAND_OFF_HEAD:
				mJEB.setImageResource(R.drawable.retro_jeb_off_head);
				break;
			case HEADBAND_TRACKING:
				mJEB.setImageResource(R.drawable.retro_jeb_on_head);
				break;
		}
	}
}
