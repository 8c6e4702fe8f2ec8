/*
 * Stand-in for the support library's LoaderManager, which no registry serves: it creates an activity's
 * or a fragment's loaders (support-v4's Loader and CursorLoader do the loading), starts and stops them
 * with their owner and hands each result to the callbacks on the main thread.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private static final class Info implements Loader.OnLoadCompleteListener<Object> {
        LoaderCallbacks<Object> mCallbacks;
        final Loader<Object> mLoader;
        boolean mHaveData;
        Object mData;

        Info(LoaderCallbacks<Object> callbacks, Loader<Object> loader) {
            mCallbacks = callbacks;
            mLoader = loader;
        }

        @Override
        public void onLoadComplete(Loader<Object> loader, Object data) {
            mHaveData = true;
            mData = data;
            mCallbacks.onLoadFinished(loader, data);
        }

        void destroy() {
            if (mHaveData) {
                mCallbacks.onLoaderReset(mLoader);
            }
            mLoader.unregisterListener(this);
            mLoader.reset();
        }
    }

    private final SparseArray<Info> mLoaders = new SparseArray<Info>();
    private boolean mStarted;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Info create(int id, Bundle args, LoaderCallbacks callbacks) {
        Info info = new Info(callbacks, callbacks.onCreateLoader(id, args));
        mLoaders.put(id, info);
        info.mLoader.registerListener(id, info);
        if (mStarted) {
            info.mLoader.startLoading();
        }
        return info;
    }

    /** Makes the loader of this id, or reuses it and hands its result to the new callbacks. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        Info info = mLoaders.get(id);
        if (info == null) {
            info = create(id, args, callbacks);
        } else {
            info.mCallbacks = (LoaderCallbacks) callbacks;
            if (info.mHaveData && mStarted) {
                info.mCallbacks.onLoadFinished(info.mLoader, info.mData);
            }
        }
        return (Loader<D>) info.mLoader;
    }

    /** Drops the loader of this id, if any, and makes a new one. */
    @SuppressWarnings("unchecked")
    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        Info old = mLoaders.get(id);
        if (old != null) {
            old.destroy();
        }
        return (Loader<D>) create(id, args, callbacks).mLoader;
    }

    void doStart() {
        mStarted = true;
        for (int i = 0; i < mLoaders.size(); i++) {
            mLoaders.valueAt(i).mLoader.startLoading();
        }
    }

    void doStop() {
        mStarted = false;
        for (int i = 0; i < mLoaders.size(); i++) {
            mLoaders.valueAt(i).mLoader.stopLoading();
        }
    }

    void doDestroy() {
        for (int i = 0; i < mLoaders.size(); i++) {
            mLoaders.valueAt(i).destroy();
        }
        mLoaders.clear();
    }
}
