/*
 * Stand-in for the action-bar support library's Fragment, which no registry serves: a part of an
 * activity with its own view, lifecycle, loaders and options menu, driven by FragmentManager.
 */
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    FragmentActivity mActivity;
    FragmentManager mFragmentManager;
    Bundle mArguments;
    View mView;
    ViewGroup mContainer;
    int mContainerId;
    int mId;
    String mTag;
    boolean mFromLayout;
    boolean mDetached;
    boolean mHidden;
    boolean mHasMenu;
    boolean mMenuVisible = true;
    LoaderManager mLoaderManager;
    Fragment mTarget;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    /**
     * With no activity this throws NullPointerException, whereas the support library's Fragment
     * throws IllegalStateException saying it is not attached.
     */
    public final Resources getResources() {
        return mActivity.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public LoaderManager getLoaderManager() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManager();
            if (mState >= STARTED) {
                mLoaderManager.doStart();
            }
        }
        return mLoaderManager;
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    /**
     * requestCode is dropped here; the support library keeps it for getTargetRequestCode.
     */
    public void setTargetFragment(Fragment fragment, int requestCode) {
        mTarget = fragment;
    }

    public final Fragment getTargetFragment() {
        return mTarget;
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        mHasMenu = hasMenu;
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    public void setMenuVisibility(boolean menuVisible) {
        if (mMenuVisible != menuVisible && mHasMenu && mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
        mMenuVisible = menuVisible;
    }

    public Bundle getArguments() {
        return mArguments;
    }

    /**
     * There is no check here; the support library throws IllegalStateException when the fragment
     * is already active.
     */
    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final boolean isAdded() {
        return mActivity != null && mState >= CREATED;
    }

    public View getView() {
        return mView;
    }

    public void startActivity(Intent intent) {
        mActivity.startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Called once the view exists; subclasses of this package hook in here. */
    void onViewReady(View view) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    boolean hasVisibleMenu() {
        return mHasMenu && mMenuVisible && !mHidden && !mDetached && mState >= CREATED;
    }
}
