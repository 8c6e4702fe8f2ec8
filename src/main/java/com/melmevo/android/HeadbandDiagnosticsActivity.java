package com.melmevo.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItem;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.fragments.HeadbandDiagnosticsFragment;
import com.melmevo.android.views.FragmentCursorPagerAdapter;

/**
 * An activity to allow users to view low-level sensor data from particular Headbands.
 */
public class HeadbandDiagnosticsActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Starts with no cursor. Pages appear once the loader delivers one.
     */
    FragmentCursorPagerAdapter mAdapter;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);
        setContentView(mViewPager);

        mAdapter = new FragmentCursorPagerAdapter(null, getSupportFragmentManager()) {
            @Override
            protected Fragment getFragment(Cursor cursor, Fragment f) {
                Bundle args = new Bundle();
                // Reads "_id", which is the only column in the loader's projection.
                int headbandId = cursor.getInt(cursor.getColumnIndex("_id"));
                Uri headbandUri = ZeoContract.Headband.buildUri(headbandId);
                args.putParcelable("headband_record_uri", headbandUri);

                // The adapter may pass back an existing fragment. It is re-pointed at the new
                // headband with resetArguments instead of being replaced.
                if (f == null) {
                    f = new HeadbandDiagnosticsFragment();
                    f.setArguments(args);

                    return f;
                } else {
                    HeadbandDiagnosticsFragment headFragment = (HeadbandDiagnosticsFragment) f;
                    headFragment.resetArguments(args);

                    return headFragment;
                }
            }
        };

        // Initialize the loader which will feed the ViewPager with Headbands to display.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Listen for the HOME button being selected from the {@link ActionBar}.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = new String[]{
                "_id",
        };

        // Newest updated_on first, so the most recently updated headband is page 0.
        String order = "updated_on" + " DESC";

        CursorLoader loader =
                new CursorLoader(this, ZeoContract.Headband.CONTENT_URI, projection, null, null, order);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With no headbands, the autopair screen is launched. The empty cursor is still swapped in
        // below.
        if (cursor.getCount() == 0) {
            Toast.makeText(this, R.string.there_are_no_headbands_known,
                    Toast.LENGTH_LONG).show();

            // Can't do much here; shovel them off to the autopairing screen so they can add
            // a Headband.
            startActivity(new Intent(this, AutopairActivity.class));

        }
        // The swap and setAdapter are posted so any fragment changes they cause run after the
        // loader callback returns, not inside it; at the front of the queue, so nothing reads the
        // old cursor, which the loader closes on return, before it is swapped out.
        new Handler().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                mAdapter.swapCursor(cursor);
                // The adapter is attached once, on the first load. Later loads only swap the
                // cursor.
                if (mViewPager.getAdapter() == null) {
                    mViewPager.setAdapter(mAdapter);
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.swapCursor(null);
            }
        });
    }
}
