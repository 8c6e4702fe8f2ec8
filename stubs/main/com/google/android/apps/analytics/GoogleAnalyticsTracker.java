/*
 * Stand-in for the old analytics SDK, which no registry serves and which is an outside service: a
 * shared tracker that keeps its session and the pages tracked in it, and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private String mAccountId;
    private final List<String> mPageViews = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        mAccountId = accountId;
        mPageViews.clear();
    }

    public void setSampleRate(int sampleRate) {
    }

    /** Notes the page in the running session; without a session it is dropped. */
    public void trackPageView(String page) {
        if (mAccountId != null) {
            mPageViews.add(page);
        }
    }

    public void stopSession() {
        mAccountId = null;
    }
}
