package com.melmevo.android.views;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.melmevo.android.Log;

import java.util.LinkedList;

/** 
 * A specialized ViewPager adapter which is backed by a cursor.
 */
public abstract class FragmentCursorPagerAdapter extends PagerAdapter {

	private static final String TAG = FragmentCursorPagerAdapter.class.getSimpleName();

	/**
	 * At most this many detached fragments are kept for reuse; further destroyed pages are removed
	 * from the fragment manager.
	 */
	private static final int MAX_RECYCLED_CACHE = 5;
	
	protected Cursor mCursor;
	protected boolean mDataValid;
	protected int mRowIDColumn;

	/**
	 * Maps each row's _id to its cursor position. Live fragments are keyed by row id rather than
	 * position, so a page keeps its fragment when rows move.
	 */
	private final SparseIntArray mIdToPosition;
	private final SparseArray<Fragment> mFragments;
	private final LinkedList<Fragment> mRecycledFragments;
	private final FragmentManager mFragmentManager;

	/**
	 * Collects every attach, detach, add and remove between updates; committed and cleared in
	 * finishUpdate.
	 */
	private FragmentTransaction mCurTransaction = null;
	private ItemInfo mCurrentPrimaryItem;
	
	/**
	 * Create a new adapter backed by a cursor.
	 * 
	 * @param cursor The cursor for which to create a backed adapter.
	 * @param fragmentManager The fragment manager associated with the fragment we are displaying in.
	 */
	public FragmentCursorPagerAdapter(Cursor cursor, FragmentManager fragmentManager) {
		final boolean cursorPresent = cursor != null;
		mCursor = cursor;
		mDataValid = cursorPresent;
		mRowIDColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;
		// getCount reads mCursor and mDataValid, so both must be set before the map is sized.
		mIdToPosition = new SparseIntArray(getCount());
		mRecycledFragments = new LinkedList<Fragment>();
		mFragments = new SparseArray<Fragment>();
		mFragmentManager = fragmentManager;
		
		populateIdToPosition();
	}
	
	/**
	 * Retrieve or create the specific fragment to display at the given page in the pager.
	 * 
	 * @param cursor The cursor with the data to be used to create or recycle the fragment.
	 * @param recycle The fragment being recycled or null if none was found.
	 * @return The fragment to display. 
	 */
	protected abstract Fragment getFragment(Cursor cursor, Fragment recycle);

	@Override
	public void destroyItem(View container, int position, Object object) {
		
		final ItemInfo ii = (ItemInfo)object;
		final Fragment fragment = ii.fragment;
		
		if (mCurTransaction == null)
			mCurTransaction = mFragmentManager.beginTransaction();

		// The fragment always leaves the live map; it is then either detached into the recycle
		// list or removed outright.
		mFragments.delete(ii.id);
		
		if (mRecycledFragments.size() < MAX_RECYCLED_CACHE)
		{
			Log.d(TAG, "Recycling fragment for " + ii.id);
			
			// Detaching keeps the fragment in the manager, so instantiateItem can attach it again
			// instead of adding a new one.
			mCurTransaction.detach(fragment);
			mRecycledFragments.add(fragment);
		}
		else
			mCurTransaction.remove(fragment);
	}

	@Override
	public void finishUpdate(View container) {
		if (mCurTransaction != null) {
			mCurTransaction.commit();
			mCurTransaction = null;
			// Runs the committed changes now rather than on a later main-loop pass.
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public int getCount() {
		if (mDataValid && mCursor != null)
			return mCursor.getCount();
		return 0;
	}

	@Override
	public int getItemPosition(Object object) {
		ItemInfo ii = (ItemInfo)object;
		// Rows whose id is gone from the cursor report POSITION_NONE, so the pager drops their
		// pages; other pages move to the row's current position.
		return mIdToPosition.get(ii.id, POSITION_NONE);
	}

	/**
	 * Return the position of a particular id in this adapter.
	 * 
	 * @param id The id to look for.
	 * @return The position or -1 if none was found.
	 */
	public int getPosition(int id) {
		return mIdToPosition.get(id, -1);
	}

	@Override
	public final Object instantiateItem(View container, int position) {
		
		if (mCurTransaction == null)
			mCurTransaction = mFragmentManager.beginTransaction();
		
		// Requires a non-null cursor and a position below getCount.
		mCursor.moveToPosition(position);
		
		final ItemInfo ii = new ItemInfo();
		ii.id = mCursor.getInt(mRowIDColumn);
		
		// A fragment already live for this row id is reused without touching the transaction.
		final Fragment f = mFragments.get(ii.id);
		if (f != null)
		{
			Log.d(TAG, "Restored existing fragment for " + ii.id);
			ii.fragment = f;
		}
		else
		{
			// Lookup a recycled fragment and allow the user to use it if they want.
			// If this recycled fragment is ultimately not used we will put it back
			// into the recycling list.
			final Fragment recycledFragment = mRecycledFragments.isEmpty() ? null : mRecycledFragments.removeLast();
			// The list is used as a stack, so the most recently recycled fragment is offered
			// first.
			final Fragment usedFragment = getFragment(mCursor, recycledFragment); 
			
			// Recycle the fragment if there was a recycled fragment and it wasn't used.
			if (recycledFragment != null && recycledFragment != usedFragment)
				mRecycledFragments.add(recycledFragment);
			
			// Determine whether or not a new fragment was created or if the provided recycled
			// fragment was used.  If the recycled fragment was used simply attach it to the
			// current transaction, otherwise add the new one.
			if (recycledFragment == usedFragment)
			{
				Log.d(TAG, "Used recycled fragment for " + ii.id);
				// attach only suits a fragment that is already in the manager but detached, which
				// holds for recycled ones.
				mCurTransaction.attach(usedFragment);
			}
			else
			{
				Log.d(TAG, "Created new fragment for " + ii.id);
				// New fragments go into the pager's own container view.
				mCurTransaction.add(container.getId(), usedFragment);
			}
			
			mFragments.put(ii.id, usedFragment);
			ii.fragment = usedFragment;
		}

		// ii is always a new object here, so every page starts with its menu hidden;
		// setPrimaryItem shows it for the current page only.
		if (ii != mCurrentPrimaryItem)
			ii.fragment.setMenuVisibility(false);
		
		return ii;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		final ItemInfo ii = (ItemInfo)object;
		return ii.fragment.getView() == view;
	}

	@Override
	public void restoreState(Parcelable savedState, ClassLoader loader) {

		// A null state leaves the current maps untouched. Otherwise both bundles are expected to
		// be present, as written by saveState.
		if (savedState != null)
		{
			final Bundle state = (Bundle)savedState;
			final Bundle fragments = state.getBundle("fragments");
			final Bundle recycled = state.getBundle("recycled");
			
			mFragments.clear();
			mRecycledFragments.clear();
			
			// Restore existing fragments.
			for (String key : fragments.keySet())
			{
				try {
					// Keys are row ids that saveState wrote as strings.
					mFragments.put(Integer.parseInt(key), mFragmentManager.getFragment(fragments, key));
				} catch (IllegalStateException e) {
					// A fragment that cannot be recovered is left out, so its row gets a fresh
					// fragment on the next instantiateItem.
					Log.w(TAG, "Was unable to recover fragment for the given key.", e);
				}
			}

			// Restore the recycled fragments.
			for (String key : recycled.keySet())
			{
				try {
					Fragment f = mFragmentManager.getFragment(recycled, key);
					if (f != null)
						mRecycledFragments.add(f);
				} catch (IllegalStateException e) {
					Log.d(TAG, "Fragment no longer existed.", e);
				}
			}

			Log.d(TAG, "Restored " + mFragments.size() + " fragments and " + mRecycledFragments.size() + " recycled fragments");
		}
	}

	@Override
	public Parcelable saveState() {

		final Bundle fragments = new Bundle();
		final Bundle recycled = new Bundle();
		
		// Save each recycled fragment.
		int count = 0;
		for (Fragment f : mRecycledFragments)
			mFragmentManager.putFragment(recycled, Integer.toString(count++), f);
					
		// Save each fragment in the collection.
		for (int i = 0; i < mFragments.size(); i++) {
			int key = mFragments.keyAt(i);
			Fragment f = mFragments.valueAt(i);
			mFragmentManager.putFragment(fragments, Integer.toString(key), f);
		}

		Bundle state = new Bundle();
		state.putBundle("fragments", fragments);
		state.putBundle("recycled", recycled);

		Log.d(TAG, "Saved " + mFragments.size() + " fragments and " + mRecycledFragments.size() + " recycled fragments");
		
		return state;
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		
		final ItemInfo item = (ItemInfo)object;
		if (item != mCurrentPrimaryItem)
		{
			if (mCurrentPrimaryItem != null)
				mCurrentPrimaryItem.fragment.setMenuVisibility(false);
			if (item != null)
				item.fragment.setMenuVisibility(true);
			mCurrentPrimaryItem = item;
		}
	}

	@Override
	public void startUpdate(View container) { /* Do nothing */ }

	/**
	 * When the given cursor is changed in the adapter, repopulate.
	 * 
	 * @param cursor The cursor that has changed.
	 * @return The replaced cursor.
	 */
	public Cursor swapCursor(Cursor cursor) {
		
		// Check if there is actually something to swap.
		if (cursor == mCursor)
			return null;

		// The old cursor is handed back, not closed, so closing it is the caller's job.
		final Cursor oldCursor = mCursor;
		
		// Replace the cursor references.
		mCursor = cursor;

		// Replace column data.
		if (cursor != null) {
			mRowIDColumn = cursor.getColumnIndexOrThrow("_id");
			mDataValid = true;
		} else {
			mRowIDColumn = -1;
			mDataValid = false;
		}
		
		// The pager asks getItemPosition while it is notified, so the map is rebuilt first.
		populateIdToPosition();
		notifyDataSetChanged();
		
		return oldCursor;
	}
	
	/**
	 * Sets up {@link #mIdToPosition} with all of the information from the backing cursor.
	 */
	private void populateIdToPosition() {
		
		mIdToPosition.clear();

		if (mCursor != null) {
			// Visits every row and leaves the cursor past the end; instantiateItem always
			// repositions it. With duplicate ids the last position wins, and an empty cursor adds
			// nothing.
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				mIdToPosition.put(mCursor.getInt(mRowIDColumn), mCursor.getPosition());
				mCursor.moveToNext();
			}
		}
	}

	/**
	 * Display information about a particular fragment in the view pager.
	 */
	private static class ItemInfo {
		/**
		 * The pager holds this object as the page key, pairing the fragment with its row id.
		 */
		Fragment fragment;
		int id;
	}
}
