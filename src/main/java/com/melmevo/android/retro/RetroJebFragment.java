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
		mJEB = new ImageView(inflater.getContext());
		return mJEB;
	}
	
	/**
	 * Maps status codes to three images. Codes outside 0–7 leave the current image in place.
	 */
	@Override
	protected void updateUI(int status) {
		switch (status) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				mJEB.setImageResource(R.drawable.retro_jeb_disconnected);
				break;
			case 4:
			case 6:
				mJEB.setImageResource(R.drawable.retro_jeb_off_head);
				break;
			case 7:
				mJEB.setImageResource(R.drawable.retro_jeb_on_head);
				break;
		}
	}
}
