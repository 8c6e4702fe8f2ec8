/*
 * Lists every recorded night, newest first, each row showing its date, total sleep, ZQ score and a
 * hypnogram, and opens the detail screen when a row is tapped. Two loaders run side by side:
 * LOADER_LIST feeds the adapter, and LOADER_MAX finds the largest hypnogram bar count, so every
 * row is drawn with the same number of bars. A custom ViewBinder formats the date, duration and
 * hypnogram and leaves other columns to SimpleCursorAdapter. The checked row survives state saves,
 * and a connect prompt appears when no nights are loaded and no account email is stored.
 */
package com.melmevo.android.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevo.android.Log;
import com.melmevo.android.NightDetailsActivity;
import com.melmevo.android.R;
import com.melmevo.android.api.MelmeVoConnectActivity;
import com.melmevo.android.data.EnhancedCursor;
import com.melmevo.android.data.TimeConstants;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.utility.FormatUtils;
import com.melmevo.android.utility.ObscuredSharedPreferences;
import com.melmevo.android.views.HypnogramView;

import java.util.TimeZone;

/**
 * Fragment listing all nights of sleep. Selecting a night opens its details.
 */
public class NightListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>  {

    private static final String TAG = NightListFragment.class.getSimpleName();

    /**
     * Bundle key under which the checked list position is saved and restored.
     */
    private static final String STATE_CHECKED_POSITION = "checkedPosition";

    private static final int LOADER_LIST = 0;
    private static final int LOADER_MAX = 1;

    SharedPreferences mPreferences;
    ObscuredSharedPreferences mSecurePrefs;
    /**
     * Static, so it is shared by every instance; it holds zeros until onActivityCreated replaces
     * it with the light colour set that the row binder passes to each hypnogram.
     */
    static int[] zeoColors = new int[]{ 0, 0, 0, 0, 0 };
    SimpleCursorAdapter mAdapter;
    private int mCheckedPosition = ListView.INVALID_POSITION;

    // Number of bars every hypnogram is drawn with, widened to the largest
    // record so all data widths line up.
    private int mHypnogramWidths = 72;
    private View mEmptyNoMelmeVo;
    /**
     * -1 means the list has not loaded yet, which keeps the empty prompt hidden until the first
     * result arrives.
     */
    private int mDataCount = -1;


    /**
     * Unchecks the remembered row, if there is one, and forgets it; with no row checked it does
     * nothing.
     */
    public void clearCheckedPosition() {
        if (mCheckedPosition >= 0) {
            getListView().setItemChecked(mCheckedPosition, false);
            mCheckedPosition = ListView.INVALID_POSITION;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_night_list, container, false);
        root.findViewById(R.id.empty_button_connect_to_melmevo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MelmeVoConnectActivity.class);
                startActivity(intent);
            }
        });
        mEmptyNoMelmeVo = root.findViewById(R.id.empty_no_melmevo);
        // Hidden at first and shown later only by updateEmptyVisibility.
        mEmptyNoMelmeVo.setVisibility(View.GONE);
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mSecurePrefs = new ObscuredSharedPreferences(getActivity(), mPreferences);
        // The colours need an Activity, so they are set here rather than in the static
        // initialiser.
        zeoColors = HypnogramView.getZeoColorsLight(getActivity());

        if (savedInstanceState != null) {
            mCheckedPosition = savedInstanceState.getInt(STATE_CHECKED_POSITION,
                    ListView.INVALID_POSITION);
        }

        // Create adapter to bind cursor to list.
        mAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.night_list_item, null,
                new String[] {
                        "start_timestamp",
                        "total_z",
                        "zq_score",
                        "display_hypnogram"
                },
                new int[] {
                        R.id.night_list_item_date_text,
                        R.id.night_list_item_total_z_text,
                        R.id.night_list_item_zq_text,
                        R.id.night_list_item_hypnogram
                }, 0);

        // Add data binders to help cope with particular return values.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor rawCursor, int columnIndex) {
                // A detached fragment has no context for formatting, so returning true skips
                // binding entirely.
                if (getActivity() == null) { return true; }

                boolean isBound = false;
                // The wrapper gives access by column name, which the date case needs to read the
                // timezone of the same row.
                EnhancedCursor cursor = new EnhancedCursor(rawCursor);

                switch (view.getId()) {
                    // Display date, shifted back six hours in the night's own time zone.
                    case R.id.night_list_item_date_text:
                        long start = cursor.getLong(columnIndex);
                        TimeZone tz = TimeZone.getTimeZone(cursor.getString("timezone"));
                        int offset = tz.getOffset(start);
                        // The night's zone offset is added and the result formatted as UTC, so the
                        // date is wall-clock time minus six hours. For example, a start of 07:00
                        // UTC in a zone at minus five hours gives 07:00 − 6h − 5h = 20:00 the
                        // previous day, so a night starting at 2 a.m. local time is dated the
                        // evening before.
                        long startAdj = start - DateUtils.HOUR_IN_MILLIS * 6 + offset;
                        String dateText = DateUtils.formatDateTime(getActivity(), startAdj, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC);
                        ((TextView) view).setText(dateText);
                        isBound = true;
                        break;
                    // Display total sleep time.
                    case R.id.night_list_item_total_z_text:
                        long totalZ = cursor.getLong(columnIndex);
                        ((TextView) view).setText(FormatUtils.formatDuration(getActivity(), totalZ * TimeConstants.MSEC_PER_EPOCH, 0));
                        isBound = true;
                        break;

                    case R.id.night_list_item_total_z_label:
                        ((TextView) view).setText(R.string.total_sleep);
                        isBound = true;
                        break;

                    // Display hypnogram view.
                    case R.id.night_list_item_hypnogram:
                        HypnogramView hypnogram = (HypnogramView) view;
                        hypnogram.setVisibility(View.VISIBLE);
                        hypnogram.setBarSpecs(new float[]{0f, 1f, 0.75f, 0.5f, 0.25f}, zeoColors);
                        hypnogram.setTotalBars(mHypnogramWidths);
                        // The bar count is set before the data on every bind, so rows that bind
                        // after LOADER_MAX finishes get the current width without a later update.
                        hypnogram.setData(cursor.getBlob(columnIndex));
                        isBound = true;
                        break;
                }
                // Returning false for any view not handled above, such as the ZQ text, lets
                // SimpleCursorAdapter bind that column itself.
                return isBound;
            }
        });
        setListAdapter(mAdapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Load the nights and the widest hypnogram.
        getLoaderManager().initLoader(LOADER_LIST, null, this);
        getLoaderManager().initLoader(LOADER_MAX, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Open the details of the selected night.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        // The record id comes from the "sleep_record_id" alias in the LOADER_LIST projection, not
        // from the events _id.
        long sleepRecordId = cursor.getLong(cursor.getColumnIndex("sleep_record_id"));
        Intent i = new Intent(getActivity(), NightDetailsActivity.class);
        i.putExtra("sleep_record_id", sleepRecordId);
        startActivity(i);
        // The row is checked and remembered so the selection shows again after a reload or
        // restore.
        getListView().setItemChecked(position, true);
        mCheckedPosition = position;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs before the first load finishes while mDataCount is still -1, so it hides the
        // prompt rather than flashing it.
        updateEmptyVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving INVALID_POSITION is fine; onActivityCreated restores it, and nothing is checked
        // then.
        outState.putInt(STATE_CHECKED_POSITION, mCheckedPosition);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOADER_LIST) {
            // Return cursor of all sleep events.
            String[] projection = {
                    "sleep_events._id",
                    "sleep_records._id AS sleep_record_id",
                    "sleep_events.start_timestamp",
                    "sleep_events.end_timestamp",
                    "sleep_records.display_hypnogram",
                    "sleep_records.zq_score",
                    "sleep_records.total_z",
                    "sleep_records.timezone",
                    "sleep_records.end_reason",
                    "sleep_records.sleep_valid"
            };
            Log.v(TAG, "Attempting to create loader with only sleep valid.");
            // Rows come out newest night first, and only those with a positive ZQ score or an
            // end_reason of 1 are included.
            loader = new CursorLoader(getActivity(),
                    ZeoContract.SleepEvent.CONTENT_URI_HYPNOGRAMS, projection,
                    "(zq_score > 0 OR end_reason == 1)", null,
                    "start_timestamp DESC");
        } else if (id == LOADER_MAX) {
            String[] projection = {
                    "MAX(display_hypnogram_count)"
            };
            // This is a single-row aggregate; onLoadFinished reads column 0 of its first row.
            loader = new CursorLoader(getActivity(),
                    ZeoContract.SleepRecord.CONTENT_URI, projection,
                    null, null, null);
        }
        return loader;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_MAX) {
            if (cursor.moveToFirst()) {
                // 72 is the floor: a largest count of 60 gives 72, and one of 90 gives 90.
                mHypnogramWidths =
                        Math.max(72, cursor.getInt(0));
                // Without a view there are no rows; they take the width when they bind.
                if (getView() != null) {
                    updateHypnogramWidths();
                }
            }
        } else {
            // The else branch covers LOADER_LIST; swapCursor gives the new cursor to the adapter,
            // and the loader, not this code, closes the old one.
            mAdapter.swapCursor(cursor);
            mDataCount = cursor.getCount();
            updateEmptyVisibility();

            // A new cursor rebuilds the rows, so the remembered position is checked again once a
            // view exists.
            if (mCheckedPosition >= 0 && getView() != null) {
                getListView().setItemChecked(mCheckedPosition, true);
            }
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // The same handling runs for both loaders, and either one drops the adapter's cursor.
        mAdapter.swapCursor(null);
    }

    private void updateEmptyVisibility() {
        // Show the connect prompt only when there is no data and no account email.
        if (mDataCount == 0) {
            // The prompt shows only when the count is exactly 0 and the stored email is the empty
            // default; a count of -1 or any positive count hides it.
            mEmptyNoMelmeVo.setVisibility(
                    "".equals(mSecurePrefs.getString("email", ""))
                            ? View.VISIBLE : View.GONE);
        } else {
            mEmptyNoMelmeVo.setVisibility(View.GONE);
        }
    }

    /**
     * Updates all hypnograms in the currently visible listview.
     */
    private void updateHypnogramWidths() {
        // Only the rows currently attached to the list are changed, because rows scrolled in later
        // pick up mHypnogramWidths when they bind.
        ListView list = getListView();
        int childCount = list.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = list.getChildAt(i);
            HypnogramView hypnogram = (HypnogramView)
                    child.findViewById(R.id.night_list_item_hypnogram);
            if (hypnogram == null) {
                // Fall back to the hypnogram's position in the item layout.
                Log.w(TAG, "Attempt to find hypnogram by ID failed.");
                // The fallback takes the fourth child of the row and assumes the row root is a
                // ViewGroup with the hypnogram at that index.
                hypnogram = (HypnogramView) ((ViewGroup) child).getChildAt(3);
            }
            hypnogram.setTotalBars(mHypnogramWidths);
        }
    }
}
