/*
 * Shows one ViewFlipper child at a time for the Bluetooth or headband state that the base class
 * passes to updateUI, with buttons to enable Bluetooth, start pairing, or open connection help.
 * Fade animations are installed only after a child switch, so the first state after creation or
 * after a pause appears without a fade. setDim swaps the state views' backgrounds between black
 * and their images. The VIEW_ constants are the flipper's child indexes and tie the status codes,
 * the backgrounds and the layout together.
 */
package com.melmevo.android.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.melmevo.android.AutopairActivity;
import com.melmevo.android.NotConnectedHelpActivity;
import com.melmevo.android.R;

/**
 * Dimmable status icon bar. Displays headband state.
 * 
 *
 */
public class StatusBarFragment extends AbstractHeadbandStatusFragment implements Dimmable {
	
	/**
	 * Indexes of the flipper's children, passed directly to setDisplayedChild and getChildAt; none
	 * of these constants refers to index 0.
	 */
	public static final int VIEW_BLUETOOTH_OFF = 1;
	public static final int VIEW_BLUETOOTH_LOADING = 2;
	public static final int VIEW_HEADBAND_DISCONNECTED = 3;
	public static final int VIEW_HEADBAND_DOCKED = 4;
	public static final int VIEW_HEADBAND_OFF_HEAD = 5;
	public static final int VIEW_HEADBAND_TRACKING = 6;
	public static final int VIEW_HEADBAND_NOT_PAIRED = 7;
	
	private ViewFlipper mStatusFlipper;
	/**
	 * Whether fade animations are installed. It is false until the first child switch and is reset
	 * on every pause.
	 */
	private boolean mHasAnimated;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_status_bar, container, false);
		
		mStatusFlipper = (ViewFlipper)root.findViewById(R.id.status_flipper);
		
		root.findViewById(R.id.enable_bluetooth).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getDefaultAdapter returns null on devices without Bluetooth, and then the button
				// does nothing.
				BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
				if(bt != null)
				{
					bt.enable();
				}
			}
		});
		
		root.findViewById(R.id.pair_headband).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatusBarFragment.this.startActivity(new Intent(StatusBarFragment.this.getActivity(), AutopairActivity.class));
			}
		});
		
		root.findViewById(R.id.not_connected_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatusBarFragment.this.startActivity(new Intent(StatusBarFragment.this.getActivity(),
						NotConnectedHelpActivity.class));
			}
		});
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mHasAnimated)
		{
			enableAnimation();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// With the animations removed and the flag cleared, the first switch after a resume
		// happens without a fade, and only then are the fades turned back on.
		mHasAnimated = false;
		mStatusFlipper.setInAnimation(null);
		mStatusFlipper.setOutAnimation(null);
	}
	
	/**
	 * Update the UI based on the provided headband status.
	 * 
	 * @param status A constant representing the status to update the UI to.
	 */
	@Override
	protected void updateUI(int status)
	{
		// Several status codes share a view: unavailable and off both show Bluetooth off, and
		// never docked and off head both show off head. Other codes leave the displayed child
		// unchanged.
		switch(status)
		{
			case BLUETOOTH_UNAVAILABLE:
			case BLUETOOTH_OFF:
				displayChild(VIEW_BLUETOOTH_OFF);
				break;
			case BLUETOOTH_LOADING:
				displayChild(VIEW_BLUETOOTH_LOADING);
				break;
			case HEADBAND_DISCONNECTED:
				displayChild(VIEW_HEADBAND_DISCONNECTED);
				break;
			case HEADBAND_NEVER_DOCKED:
			case HEADBAND_OFF_HEAD:
				displayChild(VIEW_HEADBAND_OFF_HEAD);
				break;
			case HEADBAND_CHARGING:
				displayChild(VIEW_HEADBAND_DOCKED);
				break;
			case HEADBAND_TRACKING:
				displayChild(VIEW_HEADBAND_TRACKING);
				break;
			case HEADBAND_NOT_PAIRED:
				displayChild(VIEW_HEADBAND_NOT_PAIRED);
		}
	}
	
	/**
	 * Display the given view at the given index.
	 * 
	 * @param num The index of the view to display.
	 */
	private void displayChild(int num)
	{
		// Skips setDisplayedChild when that child is already shown, so repeated reports of the
		// same status leave the flipper alone.
		if(mStatusFlipper.getDisplayedChild() != num)
		{
			mStatusFlipper.setDisplayedChild(num);
		}
		
		// Enabling after the switch rather than before lets the state shown by this switch appear
		// at once with no fade.
		if(!mHasAnimated)
		{
			enableAnimation();
			mHasAnimated = true;
		}
	}
	
	/**
	 * Set up the animations to use when flipping between headband states.
	 */
	private void enableAnimation()
	{
		Context c = getActivity();
		
		// getActivity is null while the fragment is detached; then no animation is set, yet
		// displayChild still marks the flag true.
		if(c != null)
		{
			mStatusFlipper.setInAnimation(getActivity(), android.R.anim.fade_in);
			mStatusFlipper.setOutAnimation(getActivity(), android.R.anim.fade_out);
		}
	}

	@Override
	public void setDim(boolean dim) {		
		// Dimming paints the first two children of each state view black. Undimming puts a state
		// image on the first child and the shared text background on the second.
		// VIEW_HEADBAND_NOT_PAIRED is left out of both branches, so its backgrounds never change
		// here.
		if(dim)
		{
			removeBackground(VIEW_BLUETOOTH_OFF);
			removeBackground(VIEW_BLUETOOTH_LOADING);
			removeBackground(VIEW_HEADBAND_DISCONNECTED);
			removeBackground(VIEW_HEADBAND_DOCKED);
			removeBackground(VIEW_HEADBAND_OFF_HEAD);
			removeBackground(VIEW_HEADBAND_TRACKING);
		}
		else
		{
			addBackgrounds(VIEW_BLUETOOTH_OFF, R.drawable.status_disconnected_background);
			addBackgrounds(VIEW_BLUETOOTH_LOADING, R.drawable.status_disconnected_background);
			addBackgrounds(VIEW_HEADBAND_DISCONNECTED, R.drawable.status_disconnected_background);
			addBackgrounds(VIEW_HEADBAND_DOCKED, R.drawable.status_charging_background);
			addBackgrounds(VIEW_HEADBAND_OFF_HEAD, R.drawable.status_undocked_background);
			addBackgrounds(VIEW_HEADBAND_TRACKING, R.drawable.status_tracking_background);
		}
	}
	
	private void removeBackground(int view)
	{
		// Relies on each state child being a ViewGroup with at least two children; otherwise the
		// cast or getChildAt(1) fails.
		ViewGroup vg = (ViewGroup)mStatusFlipper.getChildAt(view);
		vg.getChildAt(0).setBackgroundColor(Color.BLACK);
		vg.getChildAt(1).setBackgroundColor(Color.BLACK);
	}
	
	private void addBackgrounds(int view, int image)
	{
		ViewGroup vg = (ViewGroup)mStatusFlipper.getChildAt(view);
		vg.getChildAt(0).setBackgroundResource(image);
		vg.getChildAt(1).setBackgroundResource(R.drawable.status_text_background);
	}
}
