/*
 * Shows one of four bundled HTML help pages in a WebView. The launching intent's action picks the
 * page and its window title.
 */
package com.melmevo.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

/**
 * This activity displays embedded HTML pages.
 */
public class HelpViewerActivity extends FragmentActivity {

    public static final String ACTION_VIEW_HEADBAND_BASICS = "action.view_headband_basics";
    public static final String ACTION_VIEW_WHATS_YOUR_ZQ = "action.view_whats_your_zq";
    public static final String ACTION_VIEW_USER_GUIDE = "action.view_user_guide";
    public static final String ACTION_VIEW_LEARN_MORE_ABOUT_ZEO_MOBILE = "action.view.learn_more_about_zeo_mobile";

    /**
     * Asset URLs read from the app's assets folder through the android_asset path. Each one is
     * paired with one of the actions above.
     */
    private static final String URL_HEADBAND_BASICS = "file:///android_asset/AndroidHTML/HeadbandBasics.html";
    private static final String URL_WHATS_YOUR_ZQ = "file:///android_asset/AndroidHTML/WhatsYourZQ.html";
    private static final String URL_USER_GUIDE = "file:///android_asset/AndroidHTML/UserGuide.html";
    private static final String URL_LEARN_MORE_ABOUT_ZEO_MOBILE = "file:///android_asset/AndroidHTML/LearnMoreAboutZeoMobile.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The page is chosen in onStart, so it is loaded again each time the activity becomes
        // visible. An unknown or missing action loads nothing and leaves the default title.
        String action = getIntent().getAction();
        if (ACTION_VIEW_HEADBAND_BASICS.equals(action)) {
            setTitle(getString(R.string.headband_basics));
            loadUrl(URL_HEADBAND_BASICS);
        } else if (ACTION_VIEW_LEARN_MORE_ABOUT_ZEO_MOBILE.equals(action)) {
            setTitle(getString(R.string.learn_more));
            loadUrl(URL_LEARN_MORE_ABOUT_ZEO_MOBILE);
        } else if (ACTION_VIEW_USER_GUIDE.equals(action)) {
            setTitle(getString(R.string.user_guide));
            loadUrl(URL_USER_GUIDE);
        } else if (ACTION_VIEW_WHATS_YOUR_ZQ.equals(action)) {
            setTitle(getString(R.string.whats_your_zq));
            loadUrl(URL_WHATS_YOUR_ZQ);
        }
    }

    private void loadUrl(String url) {
        WebView webview = (WebView) findViewById(R.id.help_webview);
        // JavaScript is enabled before loading, so scripts in the bundled pages run.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);
    }
}
