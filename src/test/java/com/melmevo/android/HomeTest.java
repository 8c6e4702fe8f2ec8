/*
 * Tests the home screen and the screens reached from it, each starting from rows written through
 * the content resolver. insertNight stores one sleep record with fixed totals and a ten-entry
 * hypnogram, and the tests pick its start time and ZQ; START places the main night 30 hours back.
 * Activities are built with Robolectric and driven by clicks, tab selection, long clicks and menu
 * items. The tests then check views, window brightness, fragments, dialogs and the intents
 * started. waitFor reruns the main looper until data loaded from the store is on screen.
 */
package com.melmevo.android;

import static com.melmevo.android.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.robolectric.fakes.RoboMenuItem;

import com.melmevo.android.fragments.FirmwareVersionDialogFragment;
import com.melmevo.android.fragments.ScreensaverFragment;
import com.melmevo.android.utility.ObscuredSharedPreferences;
import com.melmevo.android.views.HypnogramView;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.TextView;

import com.melmevo.android.alarm.Alarm;
import com.melmevo.android.data.ZeoContract;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * 30 × 3,600,000 = 108,000,000 ms before class load. With the 8-hour night from insertNight,
     * that night ends 22 hours back. Being static, it is computed once and shared by every test in
     * the class.
     */
    private static final long START = System.currentTimeMillis() - 30 * 3600000L;

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Static and package-visible, usable by other tests in this package; returns the inserted
     * row's URI, from which a test can take the record id.
     */
    static Uri insertNight(Application app, long start, int zq) {
        ContentValues night = new ContentValues();
        night.put("start_of_night", start);
        // The night lasts 8 h (28,800,000 ms), and the hypnogram display starts with the night.
        night.put("end_of_night", start + 8 * 3600000L);
        night.put("display_hypnogram_start_time", start);
        night.put("timezone", "UTC");
        night.put("zq_score", zq);
        night.put("total_z", 900);
        // Deep 120, REM 200, light 500 and wake 80 add up to 900, the total_z value.
        night.put("time_in_deep", 120);
        night.put("time_in_rem", 200);
        night.put("time_in_light", 500);
        night.put("time_in_wake", 80);
        night.put("time_to_z", 30);
        night.put("awakenings", 3);
        night.put("end_reason", ZeoContract.SleepRecord.END_REASON_COMPLETE);
        // Ten entries, matching display_hypnogram_count.
        night.put("display_hypnogram", new byte[] { 1, 3, 3, 4, 4, 3, 2, 2, 3, 1 });
        night.put("display_hypnogram_count", 10);
        return app.getContentResolver().insert(ZeoContract.SleepRecord.CONTENT_URI, night);
    }

    @Test
    public void startShowsTheTwoTabsAndTheClock() throws Exception {
        insertNight(mApp, START, 87);
        // insertAlarm returns the same values it stored, so the update below changes only the
        // timestamp.
        ContentValues alarm = TestUtil.insertAlarm(mApp, System.currentTimeMillis() + 3600000L, true);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Tabs, titles and the clock are checked straight after setup. The ZQ and the alarm are
        // polled because they show only once the stored rows have loaded.
        assertEquals(2, home.getActionBar().getTabCount());
        assertEquals("Track", home.getActionBar().getTabAt(0).getText());
        assertEquals("History", home.getActionBar().getTabAt(1).getText());
        assertTrue(((TextView) home.findViewById(R.id.digitalClock)).getText().length() > 0);
        waitFor("the night's ZQ", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "87".equals(((TextView) home.findViewById(R.id.zq_score)).getText().toString());
            }
        });
        final TextView alarmText = home.findViewById(R.id.alarm_time);
        waitFor("the alarm", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"No alarm".equals(alarmText.getText().toString());
            }
        });
        // Moved more than a day away, the alarm is no longer shown.
        alarm.put("alarm_timestamp", System.currentTimeMillis() + 48 * 3600000L);
        // A null selection updates every alarm row, which here is just the one inserted above.
        mApp.getContentResolver().update(Alarm.CONTENT_URI, alarm, null, null);
        waitFor("no alarm", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "No alarm".equals(alarmText.getText().toString());
            }
        });
    }

    @Test
    public void emptyStoreOpensWelcome() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Checked straight after setup with no waiting, so the welcome start happens during setup
        // when the store holds no nights.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedNightIsListedAndOpensItsDetails() throws Exception {
        long id = ZeoContract.SleepRecord.getId(insertNight(mApp, START, 87));
        // A second night one day earlier with ZQ 55, so the list has two rows and the first night
        // is the newer.
        insertNight(mApp, START - 86400000L, 55);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Tab 1 is History; its list fills from the store, hence the poll for two rows.
        home.getActionBar().getTabAt(1).select();
        final ListView list = home.findViewById(android.R.id.list);
        waitFor("two rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        // The list has the room under the tabs that the sync reminder's container doesn't take.
        assertTrue(list.getHeight() > 0);
        // Lays out the adapter's rows as child views so getChildAt can reach them.
        shadowOf(list).populateItems();
        // Newest first; the rows' hypnograms are widened to the longest night.
        assertEquals("87", ((TextView) list.getChildAt(0).findViewById(R.id.night_list_item_zq_text)).getText().toString());
        assertEquals("Total sleep", ((TextView) list.getChildAt(0).findViewById(R.id.night_list_item_total_z_label)).getText().toString());
        waitFor("the widened hypnograms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((HypnogramView) list.getChildAt(0).findViewById(R.id.night_list_item_hypnogram)).getTotalBars() == 72;
            }
        });
        // Tapping row 0 opens NightDetailsActivity with the tapped night's record id under
        // "sleep_record_id".
        shadowOf(list).performItemClick(0);
        Intent details = TestUtil.nextStartedActivity(mApp, NightDetailsActivity.class);
        assertEquals(id, details.getLongExtra("sleep_record_id", -1));

        // Opened as the Track tab and Retro open it, with the sync reminder.
        details.putExtra(NightDetailsActivity.EXTRA_SHOW_SYNC_REMINDER, true);
        final NightDetailsActivity night = Robolectric.buildActivity(NightDetailsActivity.class, details).setup().get();
        final android.support.v4.view.ViewPager pager = night.findViewById(R.id.pager);
        // A one-element array lets the anonymous Callable hand the matching page back to the test.
        final View[] page = new View[1];
        waitFor("the night's page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pager may keep several pages as children; the one showing ZQ 87 is the
                // tapped night's page.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if ("87".equals(((TextView) pager.getChildAt(i).findViewById(R.id.zq_score)).getText().toString())) {
                        page[0] = pager.getChildAt(i);
                    }
                }
                return page[0] != null;
            }
        });
        // It opens on the night tapped, the later of the two, in view.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getHeight() > 0);
        View labels = page[0].findViewById(R.id.labels);
        // 4 dp converted at the screen density and rounded, e.g. 4 px at density 1.0 and 8 px at
        // density 2.0.
        assertEquals(Math.round(4 * mApp.getResources().getDisplayMetrics().density), labels.getPaddingTop());

        // External storage is reported mounted before sharing, which produces a PNG share.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        night.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The share is wrapped in a chooser; the real share intent is its EXTRA_INTENT, whose text
        // carries the night's ZQ.
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("#ZQ: 87"));
        assertEquals("image/png", share.getType());

        // A night stored before both moves the open night to the third page.
        insertNight(mApp, START - 2 * 86400000L, 60);
        // The pager follows the store: the count grows to 3 and the current item moves from 1 to
        // 2, so the same night stays on screen.
        waitFor("the open night on the third page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 2;
            }
        });
    }

    @Test
    public void nightModeDimsAndTheScreensaverComesAndGoes() throws Exception {
        insertNight(mApp, START, 87);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View nightMode = home.findViewById(R.id.nightmode_button);
        nightMode.performClick();
        assertEquals(0.10f, home.getWindow().getAttributes().screenBrightness, 0.001f);

        nightMode.performLongClick();
        shadowOf(home.getMainLooper()).idle();
        Fragment saver = home.getSupportFragmentManager().findFragmentByTag("ScreensaverFragment");
        assertTrue(saver instanceof ScreensaverFragment);
        saver.getView().performClick();
        shadowOf(home.getMainLooper()).idle();
        assertEquals(null, home.getSupportFragmentManager().findFragmentByTag("ScreensaverFragment"));
        assertEquals(-1f, home.getWindow().getAttributes().screenBrightness, 0.001f);

        // An alarm going off ends the screensaver too, with night mode off.
        nightMode.performLongClick();
        shadowOf(home.getMainLooper()).idle();
        mApp.sendBroadcast(new Intent("com.melmevo.android.alarm.action.ALARM_ALERT"));
        shadowOf(home.getMainLooper()).idle();
        assertEquals(null, home.getSupportFragmentManager().findFragmentByTag("ScreensaverFragment"));
    }

    @Test
    public void signingOutInSettingsRemovesTheAccount() {
        // Credentials are written through the same obscuring wrapper over the default preferences,
        // so the reads after sign-out go through it as well.
        ObscuredSharedPreferences secure = new ObscuredSharedPreferences(mApp,
                PreferenceManager.getDefaultSharedPreferences(mApp));
        secure.edit().putString("email", "sleeper@example.com").putString("password", "pw").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference signOut = settings.findPreference("sign_out");
        // The click listener is called directly, skipping any view click, and both stored keys
        // must read back as null afterwards.
        signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
        assertEquals(null, secure.getString("email", null));
        assertEquals(null, secure.getString("password", null));
    }

    @Test
    public void oldHeadbandSoftwareShowsTheFirmwareWarning() throws Exception {
        ContentValues headband = new ContentValues();
        headband.put("bluetooth_address", "4C:98:EF:00:00:01");
        headband.put("software_version", "0.0.40");
        // A stored headband whose software version is 0.0.40 makes home open the firmware dialog
        // during setup, with the build number 40 in its message.
        mApp.getContentResolver().insert(ZeoContract.Headband.CONTENT_URI, headband);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("build 40"));

        // Rebuilt as the framework rebuilds it, from its arguments, it keeps the version.
        FirmwareVersionDialogFragment rebuilt = new FirmwareVersionDialogFragment();
        // Only the arguments of a newInstance fragment are copied into a fresh instance, so the
        // message must come from those arguments alone.
        rebuilt.setArguments(FirmwareVersionDialogFragment.newInstance("0.0.40").getArguments());
        rebuilt.show(home.getSupportFragmentManager(), "rebuilt");
        shadowOf(home.getMainLooper()).idle();
        dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("build 40"));

        // A build that is not a number warns of nothing.
        assertFalse(FirmwareVersionDialogFragment.shouldWarnUser(mApp, "0.0.40b"));
    }

    @Test
    public void homeMenuOpensWhatItNames() {
        insertNight(mApp, START, 87);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // items and screens are parallel arrays: entry i of each goes together, so both must keep
        // the same length and order.
        int[] items = { R.id.pair_headband, R.id.alarms, R.id.settings };
        Class<?>[] screens = { AutopairActivity.class, com.melmevo.android.alarm.AlarmClockActivity.class,
                SettingsActivity.class };
        for (int i = 0; i < items.length; i++) {
            home.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertNotNull(screens[i].getName(), TestUtil.nextStartedActivity(mApp, screens[i]));
        }
        // Bluetooth settings is opened by action, not by component, so only the action is
        // compared.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.bluetooth_settings));
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
    }

    @Test
    public void upOnTheScreensBelowHomeReturnsHome() {
        // Each screen is built from a plain intent with no extras.
        Class<?>[] screens = { AutopairActivity.class, HeadbandDiagnosticsActivity.class, NightDetailsActivity.class,
                NotConnectedHelpActivity.class };
        for (Class<?> screen : screens) {
            android.app.Activity shown = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class)).setup().get();
            // The action bar's Up: the platform's tappable container around its home icon.
            View up = (View) shown.findViewById(android.R.id.home).getParent().getParent();
            assertTrue(screen.getName(), up.isEnabled());
            up.performClick();
            // nextStartedActivity skips other starts the screen made and returns the first one
            // aimed at HomeActivity.
            assertNotNull(screen.getName(), TestUtil.nextStartedActivity(mApp, HomeActivity.class));
        }
    }

    @Test
    public void welcomeButtonsLeadToPairingAndAccounts() {
        // Each button is checked right after its click, so each getNextStartedActivity returns
        // that button's own start.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.button_i_own_zeo_mobile).performClick();
        assertEquals(AutopairActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        welcome.findViewById(R.id.button_i_own_zeo_bedside).performClick();
        assertEquals(com.melmevo.android.api.MelmeVoConnectActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        welcome.findViewById(R.id.button_i_dont_own_either).performClick();
        // The third button starts an ACTION_VIEW intent and no app screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(mApp).getNextStartedActivity().getAction());
    }
}
