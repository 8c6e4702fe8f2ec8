/*
 * Shows one recorded night of sleep and lets the user share it as text and, when external storage
 * is writable, as an 800 by 800 PNG. The record URI comes from the fragment arguments in onCreate
 * and can be swapped later by resetArguments, which restarts the single loader. onCreateLoader
 * queries that URI, and onLoadFinished fills the views that onCreateView looked up and also keeps
 * the total sleep duration for sharing. The share handler draws the same populated view tree into
 * a bitmap by moving it into a sharing layout for a moment and then putting it back.
 */
package com.melmevo.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevo.android.Log;
import com.melmevo.android.R;
import com.melmevo.android.data.EnhancedCursor;
import com.melmevo.android.data.TimeConstants;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.utility.FormatUtils;
import com.melmevo.android.views.HypnogramView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NightDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key whose value must be the Uri of the sleep record to show; it is read in both
     * onCreate and resetArguments.
     */
    public static final String ARGUMENT_SLEEP_RECORD_URI = "sleep_record_uri";

    private static final String TAG = NightDetailFragment.class.getSimpleName();

    /**
     * Exact pixel size the sharing layout is measured and laid out at, which is also the size of
     * the shared bitmap.
     */
    private static final int SHARING_VIEW_WIDTH = 800;
    private static final int SHARING_VIEW_HEIGHT = 800;

    private static final int LOADER_RECORD = 0;

    private TextView mZqScore;
    private TextView mTimeToZ;
    private TextView mTotalZ;
    private TextView mDeep;
    private TextView mRem;
    private TextView mWake;
    private TextView mLight;
    private TextView mWoken;
    private ProgressBar mTotalBar;
    private ProgressBar mDeepBar;
    private ProgressBar mRemBar;
    private ProgressBar mWakeBar;
    private ProgressBar mLightBar;
    private ProgressBar mWokenBar;
    private HypnogramView mHypnogram;
    private View mLabels;
    /**
     * Top of this fragment's inflated layout, kept so the share handler can move it into the
     * sharing layout and back.
     */
    private View mRoot;

    // Sharing.
    private long mTotalZDuration;

    private Uri mSleepRecordUri;

    /**
     * Arguments are required: getArguments() must return a bundle, or this method throws, and the
     * Uri must be read before onActivityCreated starts the loader, because onCreateLoader queries
     * it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        mSleepRecordUri = (Uri) args.getParcelable(ARGUMENT_SLEEP_RECORD_URI);
    }

    /**
     * Points the fragment at another record without recreating it; restartLoader drops the old
     * query so onCreateLoader runs again with the new Uri, and onLoadFinished then refreshes every
     * view.
     */
    public void resetArguments(Bundle args) {
        mSleepRecordUri = (Uri) args.getParcelable(ARGUMENT_SLEEP_RECORD_URI);
        getLoaderManager().restartLoader(LOADER_RECORD, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_night_detail, container, false);

        mHypnogram = (HypnogramView) root.findViewById(R.id.hypnogram);
        // The hypnogram's bar specs and light colour set are fixed here once per view, before any
        // data arrives.
        mHypnogram.setBarSpecs(new float[]{0.01f, 1f, 0.75f, 0.5f, 0.25f},
                HypnogramView.getZeoColorsLight(getActivity()));
        mHypnogram.setEpochLength(ZeoContract.SleepRecord.DISPLAY_EPOCH_LENGTH);

        mLabels = root.findViewById(R.id.labels);
        // Adds the hypnogram's axis height to the labels' existing bottom padding and keeps the
        // other three paddings as they were.
        mLabels.setPadding(mLabels.getPaddingLeft(), mLabels.getPaddingTop(), mLabels.getPaddingRight(), mLabels.getPaddingBottom() + mHypnogram.getAxisHeight());

        mZqScore = (TextView) root.findViewById(R.id.zq_score);
        mTimeToZ = (TextView) root.findViewById(R.id.time_to_z);

        mTotalZ = (TextView) root.findViewById(R.id.total_sleep);
        mDeep = (TextView) root.findViewById(R.id.deep);
        mRem = (TextView) root.findViewById(R.id.rem);
        mWake = (TextView) root.findViewById(R.id.wake);
        mWoken = (TextView) root.findViewById(R.id.woken);
        mLight = (TextView) root.findViewById(R.id.light);

        mTotalBar = (ProgressBar) root.findViewById(R.id.total_sleep_bar);
        mDeepBar = (ProgressBar) root.findViewById(R.id.deep_bar);
        mRemBar = (ProgressBar) root.findViewById(R.id.rem_bar);
        mWakeBar = (ProgressBar) root.findViewById(R.id.wake_bar);
        mWokenBar = (ProgressBar) root.findViewById(R.id.woken_bar);
        mLightBar = (ProgressBar) root.findViewById(R.id.light_bar);

        mRoot = root;
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.night_details, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.share: {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The hypnogram start time is set only by onLoadFinished, so the date reflects the
                // loaded record.
                String dateString = DateUtils.formatDateTime(getActivity(), mHypnogram.getStartTime(), DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_YEAR);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.see_how_i_slept_on) + " " + dateString);

                // Generate text field of stats to share.
                String text = getString(R.string.see_how_i_slept_on) + " " + dateString + ".\n";
                text += getString(R.string.total_z) + ": "
                        + FormatUtils.formatDuration(getActivity(), mTotalZDuration,
                                0) + ".\n";
                text += "#ZQ: " + mZqScore.getText() + ".\n";
                text += "via #Zeo http://www.sleeplog.example/ \n";
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                // The intent stays text/plain unless the image below is written; after an
                // IOException the chooser still opens with text only.
                shareIntent.setType("text/plain");

                try {
                    String state = Environment.getExternalStorageState();
                    // Storage that is missing or mounted read-only ends the action here with a
                    // toast, so no chooser opens at all in that case.
                    if (!Environment.MEDIA_MOUNTED.equals(state) ||
                            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        Toast.makeText(getActivity(), R.string.i_am_sorry_but_cannot_share_zeo_sleep_without_sdcard, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    File root = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.melmevo.android/tmp/");
                    // mkdirs is harmless when the directory already exists; the PNG is overwritten
                    // on every share.
                    root.mkdirs();
                    File tempFile = new File(root, "zeo_night_detail.png");
                    FileOutputStream outStream = new FileOutputStream(tempFile);

                    // Set up view for generating bitmap for sharing.
                    LayoutInflater shareInflater = getActivity().getLayoutInflater();
                    View shareRoot = shareInflater.inflate(R.layout.share_night, null);
                    TextView date = (TextView) shareRoot.findViewById(R.id.night_detail_date);
                    String dateTime = DateUtils.formatDateTime(getActivity(),
                            mHypnogram.getStartTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                    date.setText(dateTime);

                    // Remove the root from this view, and insert it into the sharing view.
                    ViewGroup oldRoot = (ViewGroup) mRoot.getParent();
                    oldRoot.removeView(mRoot);

                    FrameLayout nightDetails = (FrameLayout) shareRoot.findViewById(R.id.night_details);
                    nightDetails.addView(mRoot);

                    // Generate bitmap and compress to PNG.
                    shareRoot.measure(View.MeasureSpec.makeMeasureSpec(SHARING_VIEW_WIDTH, View.MeasureSpec.EXACTLY),
                                      View.MeasureSpec.makeMeasureSpec(SHARING_VIEW_HEIGHT, View.MeasureSpec.EXACTLY));
                    // measure and then layout at 800 by 800 give shareRoot a real size; without
                    // them getWidth and getHeight stay 0 and createBitmap would fail.
                    shareRoot.layout(0, 0, SHARING_VIEW_WIDTH, SHARING_VIEW_HEIGHT);
                    Bitmap b = Bitmap.createBitmap(shareRoot.getWidth(),
                            shareRoot.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(b);
                    shareRoot.draw(canvas);
                    b.compress(Bitmap.CompressFormat.PNG, 100, outStream);

                    // Re-insert original root.
                    nightDetails.removeView(mRoot);
                    // Putting mRoot back in its old parent restores the on-screen detail view
                    // after drawing.
                    oldRoot.addView(mRoot);

                    outStream.close();
                    // The file Uri and image/png type replace the plain-text type, so receivers
                    // get the picture along with the subject and text extras.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));
                    shareIntent.setType("image/png");
                } catch (IOException e) {
                    Log.e(TAG, "Failed to save image to share", e);
                }

                startActivity(Intent.createChooser(shareIntent, "Share Night of Sleep"));
                return true;
            }
            default: return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader for LOADER_RECORD across recreation and only
        // creates one through onCreateLoader when none exists.
        getLoaderManager().initLoader(LOADER_RECORD, null, this);
    }

    /**
    * {@inheritDoc}
    */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than LOADER_RECORD returns null.
        Loader<Cursor> loader = null;
        if (id == LOADER_RECORD) {
            String[] projection = {
                    "start_of_night",
                    "timezone",
                    "display_hypnogram",
                    "zq_score",
                    "start_of_night",
                    "time_in_deep",
                    "time_in_rem",
                    "time_in_wake",
                    "time_to_z",
                    "time_in_light",
                    "total_z", "awakenings"
            };
            // Only a record with a positive ZQ score or an end_reason of 1 is returned; any other
            // record gives an empty cursor and leaves the views unchanged.
            loader = new CursorLoader(getActivity(), mSleepRecordUri, projection,
                    "zq_score > 0 OR end_reason == 1", null, null);
        }
        return loader;
    }

    /**
     * {@inheritDoc}
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_RECORD) {
            EnhancedCursor ec = new EnhancedCursor(cursor);
            // Only the first row is used; an empty cursor leaves every view and mTotalZDuration at
            // their previous values.
            if (cursor.moveToFirst()) {
                mHypnogram.setData(ec.getBlob("display_hypnogram"));
                mHypnogram.setStartTime(ec.getLong("start_of_night"), ec.getString("timezone"));

                int zqScore = ec.getInt("zq_score");
                mZqScore.setText(Integer.toString(zqScore));

                // Durations are stored as counts of 30 second epochs.
                mTimeToZ.setText(FormatUtils.formatDuration(getActivity(), ec.getLong("time_to_z") * TimeConstants.MSEC_PER_EPOCH, 1));

                // Calculate totals.
                int totalZ = ec.getInt("total_z");
                int deep = ec.getInt("time_in_deep");
                int rem = ec.getInt("time_in_rem");
                int wake = ec.getInt("time_in_wake");
                int woken = ec.getInt("awakenings");
                int light = ec.getInt("time_in_light");

                // With 30-second epochs, 840 epochs of total sleep become 25,200,000 ms, which is
                // seven hours.
                mTotalZDuration = totalZ * TimeConstants.MSEC_PER_EPOCH;

                // Set visuals.
                mTotalBar.setProgress(totalZ / TimeConstants.EPOCHS_PER_MINUTE);
                mDeepBar.setProgress(deep / TimeConstants.EPOCHS_PER_MINUTE);
                mRemBar.setProgress(rem / TimeConstants.EPOCHS_PER_MINUTE);
                mWakeBar.setProgress(wake / TimeConstants.EPOCHS_PER_MINUTE);
                mLightBar.setProgress(light / TimeConstants.EPOCHS_PER_MINUTE);
                // Awakenings are a count rather than epochs, so the raw number goes to the bar
                // unscaled and is shown as, for example, "3x".
                mWokenBar.setProgress(woken);
                mTotalZ.setText(FormatUtils.formatDuration(getActivity(), totalZ * TimeConstants.MSEC_PER_EPOCH, 1));
                mDeep.setText(FormatUtils.formatDuration(getActivity(), deep * TimeConstants.MSEC_PER_EPOCH, 1));
                mRem.setText(FormatUtils.formatDuration(getActivity(), rem * TimeConstants.MSEC_PER_EPOCH, 1));
                mWake.setText(FormatUtils.formatDuration(getActivity(), wake * TimeConstants.MSEC_PER_EPOCH, 1));
                mLight.setText(FormatUtils.formatDuration(getActivity(), light * TimeConstants.MSEC_PER_EPOCH, 1));
                mWoken.setText(woken + "x");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to release.
    }

}
