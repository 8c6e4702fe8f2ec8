/*
 * Robolectric tests of the account screens (connect, create account, sign in, success and help
 * viewer) run against a local WebService that is started before each test and stopped after it.
 * Screens are driven by typing into their fields and clicking their buttons. Because the server
 * calls finish asynchronously, the helpers poll with waitFor until the expected activity starts or
 * dialog appears. Outcomes are checked three ways: which screen or dialog follows, whether the
 * server now holds the account, and whether the password was stored through
 * ObscuredSharedPreferences.
 */
package com.melmevo.android.api;

import static com.melmevo.android.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melmevo.android.HelpViewerActivity;
import com.melmevo.android.HttpClientTestRunner;
import com.melmevo.android.R;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.utility.ObscuredSharedPreferences;
import com.melmevo.peers.WebService;

@RunWith(HttpClientTestRunner.class)
public class AccountScreensTest {
    private static final String EMAIL = "new.sleeper@example.com";
    private static final String PASSWORD = "n1ght-owl";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WebService mServer = new WebService();

    @Before
    public void setUp() throws Exception {
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private String storedPassword() {
        // Reads through the obscuring wrapper, so the plain password comes back only if the app
        // stored it that way; null means nothing was stored.
        return new ObscuredSharedPreferences(mApp, PreferenceManager.getDefaultSharedPreferences(mApp))
                .getString("password", null);
    }

    private Intent waitForActivity(final Class<?> activity) throws Exception {
        // The one-element array lets the anonymous Callable hand the matching intent back out.
        final Intent[] found = new Intent[1];
        waitFor(activity.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll takes the next started intent off the queue, so intents for other
                // activities are passed over and dropped.
                found[0] = shadowOf(mApp).getNextStartedActivity();
                return found[0] != null && activity.getName().equals(found[0].getComponent().getClassName());
            }
        });
        return found[0];
    }

    private void waitForDialog(final int message) throws Exception {
        waitFor("the dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // String.valueOf turns the CharSequence message into a String; a dialog without a
                // message yields "null" and fails to match instead of throwing.
                return dialog != null && mApp.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
    }

    private MelmeVoCreateAccountActivity fillAccount(String confirmation) {
        // setup drives the activity through create, start and resume, so its views exist before
        // the fields are filled.
        MelmeVoCreateAccountActivity create = Robolectric.buildActivity(MelmeVoCreateAccountActivity.class).setup().get();
        type(create, R.id.email, EMAIL);
        type(create, R.id.password, PASSWORD);
        type(create, R.id.password_confirm, confirmation);
        create.findViewById(R.id.next).performClick();
        return create;
    }

    @Test
    public void connectScreenOffersAccountCreationOnlyWithAHeadband() {
        MelmeVoConnectActivity connect = Robolectric.buildActivity(MelmeVoConnectActivity.class).setup().get();
        // With no headband row stored, the create-account button is hidden.
        assertEquals(View.GONE, connect.findViewById(R.id.button_create_account).getVisibility());
        connect.findViewById(R.id.button_login).performClick();
        assertEquals(MelmeVoLoginActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        ContentValues headband = new ContentValues();
        headband.put("bluetooth_address", "4C:98:EF:00:00:01");
        mApp.getContentResolver().insert(ZeoContract.Headband.CONTENT_URI, headband);
        // A new activity is built after the headband row is inserted, and its create-account
        // button now leads to the create screen.
        connect = Robolectric.buildActivity(MelmeVoConnectActivity.class).setup().get();
        connect.findViewById(R.id.button_create_account).performClick();
        assertEquals(MelmeVoCreateAccountActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newAccountIsCreatedAndStoredObscured() throws Exception {
        fillAccount(PASSWORD);
        Intent success = waitForActivity(MelmeVoSuccessActivity.class);
        // new_account true marks the success screen as following an account creation.
        assertTrue(success.getBooleanExtra("new_account", false));
        assertTrue(mServer.nights(EMAIL) != null);
        assertEquals(PASSWORD, storedPassword());
        // The raw preference map does not contain the plain password even though the obscuring
        // reader returns it, so the value is stored obscured.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getAll().toString().contains(PASSWORD));

        MelmeVoSuccessActivity screen = Robolectric.buildActivity(MelmeVoSuccessActivity.class, success).setup().get();
        assertEquals(mApp.getString(R.string.your_account_created),
                ((TextView) screen.findViewById(R.id.bold_text)).getText().toString());
        screen.findViewById(R.id.done).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void takenEmailShowsTheDuplicateDialog() throws Exception {
        mServer.createAccount(EMAIL, "someone-else");
        fillAccount(PASSWORD);
        waitForDialog(R.string.duplicate_email);
        // A failed creation must leave no password stored.
        assertNull(storedPassword());
    }

    @Test
    public void mismatchedConfirmationIsRefusedBeforeAnyCall() throws Exception {
        fillAccount("something else");
        waitForDialog(R.string.no_password_match);
        // nights returns null for an address with no account, so the mismatch is caught on the
        // device before any request is sent.
        assertNull(mServer.nights(EMAIL));
    }

    private void signIn(String password) {
        MelmeVoLoginActivity login = Robolectric.buildActivity(MelmeVoLoginActivity.class).setup().get();
        type(login, R.id.username, EMAIL);
        type(login, R.id.password, password);
        login.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void signInStoresTheAccount() throws Exception {
        mServer.createAccount(EMAIL, PASSWORD);
        signIn(PASSWORD);
        Intent success = waitForActivity(MelmeVoSuccessActivity.class);
        // The default here is true, so the check passes only if the sign-in flow sets new_account
        // to false explicitly.
        assertFalse(success.getBooleanExtra("new_account", true));
        assertEquals(PASSWORD, storedPassword());
    }

    @Test
    public void wrongPasswordShowsTheSignInFailure() throws Exception {
        mServer.createAccount(EMAIL, PASSWORD);
        signIn("wrong");
        waitForDialog(R.string.login_failure);
        assertNull(storedPassword());
    }

    @Test
    public void eachHelpActionLoadsItsPage() throws Exception {
        String[][] pages = { { HelpViewerActivity.ACTION_VIEW_HEADBAND_BASICS, "HeadbandBasics.html" },
                { HelpViewerActivity.ACTION_VIEW_WHATS_YOUR_ZQ, "WhatsYourZQ.html" },
                { HelpViewerActivity.ACTION_VIEW_USER_GUIDE, "UserGuide.html" },
                { HelpViewerActivity.ACTION_VIEW_LEARN_MORE_ABOUT_ZEO_MOBILE, "LearnMoreAboutZeoMobile.html" } };
        for (String[] page : pages) {
            HelpViewerActivity help = Robolectric.buildActivity(HelpViewerActivity.class,
                    new Intent(mApp, HelpViewerActivity.class).setAction(page[0])).setup().get();
            WebView web = help.findViewById(R.id.help_webview);
            assertEquals("file:///android_asset/AndroidHTML/" + page[1], shadowOf(web).getLastLoadedUrl());
            // Opening the asset throws if the page file is not packaged, so each loaded URL points
            // to a real file.
            mApp.getAssets().open("AndroidHTML/" + page[1]).close();
        }
    }
}
