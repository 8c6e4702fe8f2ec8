/*
 * Stand-in for the action-bar support library's FragmentActivity, which no registry serves: an
 * Activity that hosts this package's fragments (from transactions and from <fragment> tags in its
 * layouts), gives them its lifecycle and options menu, and offers the native action bar and menus
 * under the support types.
 */
package android.support.v4.app;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FragmentActivity extends Activity {
    private static final int[] FRAGMENT_ATTRS = { android.R.attr.name, android.R.attr.id, android.R.attr.tag };

    private final FragmentManager mFragments = new FragmentManager(this);
    private LoaderManager mLoaderManager;
    private ActionBar mActionBar;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    public LoaderManager getSupportLoaderManager() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManager();
            if (mFragments.mCurState >= Fragment.STARTED) {
                mLoaderManager.doStart();
            }
        }
        return mLoaderManager;
    }

    public ActionBar getSupportActionBar() {
        if (mActionBar == null && getActionBar() != null) {
            mActionBar = new ActionBar(getActionBar());
        }
        return mActionBar;
    }

    /** Inflates <fragment class="..."> as one of this package's fragments. */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) {
            return super.onCreateView(parent, name, context, attrs);
        }
        String className = attrs.getAttributeValue(null, "class");
        TypedArray a = context.obtainStyledAttributes(attrs, FRAGMENT_ATTRS);
        if (className == null) {
            className = a.getString(0);
        }
        final int id = a.getResourceId(1, View.NO_ID);
        final String tag = a.getString(2);
        a.recycle();
        // There is no check here that the tag gives an id, a tag or a parent with an id; the
        // support library throws IllegalArgumentException when all three are missing.
        Fragment fragment = id != View.NO_ID ? mFragments.findFragmentById(id) : null;
        if (fragment == null) {
            try {
                fragment = (Fragment) context.getClassLoader().loadClass(className).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make fragment " + className, e);
            }
            fragment.mId = id;
            fragment.mTag = tag;
        }
        View view = mFragments.createLayoutView(fragment, (ViewGroup) parent);
        if (view == null) {
            throw new IllegalStateException("Fragment " + className + " did not create a view.");
        }
        if (id != View.NO_ID) {
            view.setId(id);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // savedInstanceState is not used to restore fragments here, whereas the support library
        // rebuilds saved fragments in onCreate.
        super.onCreate(savedInstanceState);
        mFragments.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.mStateSaved = false;
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
        mFragments.executePendingTransactions();
        mFragments.dispatchState(Fragment.STARTED);
        if (mLoaderManager != null) {
            mLoaderManager.doStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFragments.mStateSaved = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.executePendingTransactions();
        mFragments.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This only marks the state as saved; the support library also writes its fragments' state
        // into outState.
        mFragments.mStateSaved = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
        if (mLoaderManager != null) {
            mLoaderManager.doStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatchState(Fragment.INITIALIZING);
        if (mLoaderManager != null) {
            mLoaderManager.doDestroy();
        }
    }

    /** The native menu or item seen as the support type. */
    @SuppressWarnings("unchecked")
    private static <T> T asSupport(final Object target, Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        Menu supportMenu = asSupport(menu, Menu.class);
        boolean show = onCreateOptionsMenu(supportMenu);
        for (Fragment f : mFragments.mAdded) {
            if (f.hasVisibleMenu()) {
                f.onCreateOptionsMenu(supportMenu, getMenuInflater());
                show = true;
            }
        }
        return show;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(asSupport(item, MenuItem.class));
    }

    /** Offers the item to the fragments whose menus are visible. */
    public boolean onOptionsItemSelected(MenuItem item) {
        for (Fragment f : mFragments.mAdded) {
            if (f.hasVisibleMenu() && f.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }
}
