package com.melmevo.android.headband;

import static com.melmevo.android.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.melmevo.android.TestUtil;
import com.melmevo.android.data.SyncService;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.peers.HeadbandStandIn;
import com.melmevo.peers.WebService;

@RunWith(RobolectricTestRunner.class)
public class HeadbandLinkTest {
    private static final String ADDRESS = "4C:98:EF:00:00:01";
    /**
     * Start of the simulated night: eight hours before the class loaded, with the milliseconds
     * dropped, so 12,345,678 ms becomes 12,345,000. It is static, so every test in the run shares
     * the same value.
     */
    private static final long START = (System.currentTimeMillis() - 8 * 3600000L) / 1000 * 1000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WebService mWeb = new WebService();
    private ServiceController<HeadbandService> mService;
    private HeadbandStandIn mHeadband;

    @Before
    public void setUp() throws Exception {
        mWeb.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        mHeadband = new HeadbandStandIn(device, "Headband One", "12G0090001A");
        // The service is created and given a first start command (flags 0, start id 1) before any
        // test connects; command() later uses start id 2.
        mService = Robolectric.buildService(HeadbandService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        mService.destroy();
        mWeb.stop();
    }

    /**
     * Reads one column of the ADDRESS headband row as text. It gives null when there is no row or
     * the value is null; otherwise NUL characters are removed and the rest trimmed, so "Headband
     * One\0\0" reads as "Headband One".
     */
    private String headbandColumn(String column) {
        Cursor c = mApp.getContentResolver().query(ZeoContract.Headband.buildAddressUri(ADDRESS),
                new String[] { column }, null, null, null);
        // Text from the headband keeps its padding.
        String value = c.moveToFirst() && c.getString(0) != null ? c.getString(0).replace("\0", "").trim() : null;
        c.close();
        return value;
    }

    private Callable<Boolean> pumpUntil(final Callable<Boolean> condition) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                mHeadband.pump();
                return condition.call();
            }
        };
    }

    /**
     * Pumping condition that holds once the column's text equals value. Because equals is called
     * on value, a missing row or a null column gives false instead of throwing.
     */
    private Callable<Boolean> column(final String column, final String value) {
        return pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(headbandColumn(column));
            }
        });
    }

    /**
     * Copies every column of the first sleep record row the provider returns. With no rows it
     * returns an empty set, whose getters give null.
     */
    private ContentValues night() {
        Cursor c = mApp.getContentResolver().query(ZeoContract.SleepRecord.CONTENT_URI, null, null, null, null);
        ContentValues values = new ContentValues();
        if (c.moveToFirst()) {
            android.database.DatabaseUtils.cursorRowToContentValues(c, values);
        }
        c.close();
        return values;
    }

    /**
     * Pumping condition on the night's end_reason. Boxing reason and calling equals makes a
     * missing night or end_reason count as not yet reached rather than throw.
     */
    private Callable<Boolean> endReason(final int reason) {
        return pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Integer.valueOf(reason).equals(night().getAsInteger("end_reason"));
            }
        });
    }

    /** Connects the stand-in, which identifies itself and starts tracking a night. */
    private byte[] connectAndTrack() throws Exception {
        mHeadband.connectTo(mService.get());
        // Waiting for the serial ties the later steps to a headband the service has already
        // recorded.
        waitFor("the headband's serial", column("serial", "12G0090001A"));
        mHeadband.sendState(ZeoContract.Headband.ALGO_MODE_ACTIVE, true, false);
        // Builds 120 stage bytes in four runs of 30: i / 30 runs from 0 to 3, so indexes 0–29 hold
        // 1, 30–59 hold 2, 60–89 hold 3 and 90–119 hold 4.
        byte[] stages = new byte[120];
        for (int i = 0; i < stages.length; i++) {
            stages[i] = (byte) (1 + i / 30);
        }
        // The night starts at START with ZQ score 87; the tests later read that score back from
        // zq_score.
        mHeadband.sendNight(START, stages, 87);
        // end_reason 1 is the value the wait names the open night. The stages are returned so that
        // callers can compare them with the stored base hypnogram.
        waitFor("the open night", endReason(1));
        return stages;
    }

    @Test
    public void nightIsRecordedAndClosedWhenTheHeadbandGoesIdle() throws Exception {
        byte[] stages = connectAndTrack();
        ContentValues night = night();
        assertEquals(87, (int) night.getAsInteger("zq_score"));
        assertArrayEquals(stages, night.getAsByteArray("base_hypnogram"));
        // The expected display hypnogram is 12 bytes, three of each stage, which is one value per
        // ten of the 120 base values sent.
        assertArrayEquals(new byte[] { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4 }, night.getAsByteArray("display_hypnogram"));
        // Waits for at least one debug message at the web service before the night is closed.
        waitFor("the debug report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mWeb.debugMessages.isEmpty();
            }
        });

        // After an idle state, the same night is sent again, and the test then expects the stored
        // night's end_reason to become 0.
        mHeadband.sendState(ZeoContract.Headband.ALGO_MODE_IDLE, true, false);
        mHeadband.sendNight(START, stages, 87);
        waitFor("the closed night", endReason(0));
        waitFor("the upload request", pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestUtil.nextStartedService(mApp, SyncService.class, SyncService.ACTION_SYNC_UPLOAD) != null;
            }
        }));
    }

    @Test
    public void droppedLinkClosesTheNightAsDisconnected() throws Exception {
        connectAndTrack();
        // After the link drops, the night must end with reason 3 and the row's connected column
        // must read "0".
        mHeadband.drop();
        waitFor("the disconnected night", endReason(3));
        assertEquals("0", headbandColumn("connected"));
    }

    @Test
    public void headbandBackOnANewLinkIsReadThere() throws Exception {
        connectAndTrack();
        // Keeps the first link's socket, for a later reference comparison, and its reader thread,
        // read by reflection from the private field mInputThread; renaming that field breaks this
        // test.
        final BluetoothSocket old = HeadbandStandIn.socketOf(mService.get().getActiveHeadband());
        final Thread reader = ReflectionHelpers.getField(mService.get().getActiveHeadband(), "mInputThread");
        waitFor("the old link's reader to wait for data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // TIMED_WAITING means the old reader is parked in a timed wait, so it has read
                // what was sent and is waiting for more before the second connection starts.
                return reader.getState() == Thread.State.TIMED_WAITING;
            }
        });
        mHeadband.connectTo(mService.get());
        waitFor("the new link", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // This compares references: the active headband must now hold a socket other than
                // the old one.
                return HeadbandStandIn.socketOf(mService.get().getActiveHeadband()) != old;
            }
        });
        // The headband has left the old link, whose reader only now finds it ended.
        ShadowBluetoothSocket oldLink = Shadow.extract(old);
        // The feeder is closed only after the new link is active. The dock event sent afterwards
        // must still reach the docked column, so the old reader's late end of stream must not stop
        // reading on the new link.
        oldLink.getInputStreamFeeder().close();
        mHeadband.sendEvent(HBStateChangeReportMessage.EVENT_DOCKED);
        waitFor("the docked row", column("docked", "1"));
    }

    @Test
    public void timeReportSetsTheClockOffset() throws Exception {
        // Sets a skew of −3,600,000 ms before connecting. The test expects a clock_offset within
        // 2,000 ms of +3,600,000, so 3,601,500 passes and 3,602,500 does not.
        mHeadband.clockSkew = -3600000L;
        connectAndTrack();
        waitFor("the clock offset", pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String offset = headbandColumn("clock_offset");
                return offset != null && Math.abs(Long.parseLong(offset) - 3600000L) < 2000;
            }
        }));
    }

    @Test
    public void dockEventUpdatesTheRowAndIsBroadcast() throws Exception {
        connectAndTrack();
        mHeadband.sendEvent(HBStateChangeReportMessage.EVENT_DOCKED);
        waitFor("the docked row", column("docked", "1"));
        waitFor("the docked broadcast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans every broadcast sent so far for the docked action; one match is enough.
                for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
                    if ("com.melmevo.android.headband.action.HEADBAND_DOCKED".equals(intent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void serviceCommandsReachTheHeadband() throws Exception {
        connectAndTrack();
        command(HeadbandService.ACTION_HEADBAND_SET_LED_ON, null);
        command(HeadbandService.ACTION_HEADBAND_SET_LOCKED, null);
        command(HeadbandService.ACTION_HEADBAND_SET_NAME, "Bedroom");
        // Counts the time queries already received, for example during connecting, so that the
        // condition below needs at least one more after GET_TIME_OFFSET.
        final int queries = count(MessageType.TIME_QUERY);
        command(HeadbandService.ACTION_HEADBAND_GET_TIME_OFFSET, null);
        waitFor("the commands", pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Boolean.TRUE.equals treats an LED value that is still null as not on. The lock
                // command constant is cast to int before it is looked up among the commands
                // received.
                return Boolean.TRUE.equals(mHeadband.led) && mHeadband.commands.contains((int) CommandRequestMessage.ZEO_COMMAND_BLUETOOTH_LOCK)
                        && "Bedroom".equals(mHeadband.name) && count(MessageType.TIME_QUERY) > queries;
            }
        }));
    }

    /**
     * Calls onStartCommand directly with start id 2. The name goes into the headband_nickname
     * extra and is null for commands that take none.
     */
    private void command(String action, String name) {
        mService.get().onStartCommand(new Intent(action).putExtra("headband_address", ADDRESS)
                .putExtra("headband_nickname", name), 0, 2);
    }

    private int count(int type) {
        int n = 0;
        for (int[] message : mHeadband.received) {
            n += message[0] == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void headbandAddConnectsOutToABondedHeadband() throws Exception {
        mService.get().onStartCommand(new Intent(mApp, HeadbandService.class)
                .setAction(HeadbandService.ACTION_HEADBAND_ADD)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mHeadband.device), 0, 2);
        waitFor("the outgoing socket", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Headband headband = mService.get().getActiveHeadband();
                return headband != null && HeadbandStandIn.socketOf(headband) != null;
            }
        });
        mHeadband.attach(HeadbandStandIn.socketOf(mService.get().getActiveHeadband()));
        waitFor("the connected headband", column("serial", "12G0090001A"));
        assertEquals("1", headbandColumn("connected"));
    }

    @Test
    public void ongoingNotificationCarriesTheHeadbandsName() throws Exception {
        connectAndTrack();
        // The notification service is started only after connectAndTrack, when the headband row is
        // already filled.
        Robolectric.buildService(com.melmevo.android.ZeoNotificationService.class).create().startCommand(0, 1);
        android.app.NotificationManager nm = (android.app.NotificationManager) mApp.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        waitFor("the ongoing notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(nm).getAllNotifications().isEmpty();
            }
        });
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Inflates the notification's RemoteViews into a throwaway FrameLayout to read the name
        // view, stripping NUL padding as headbandColumn does.
        android.view.View view = n.contentView.apply(mApp, new android.widget.FrameLayout(mApp));
        android.widget.TextView name = view.findViewById(com.melmevo.android.R.id.notification_name);
        assertEquals("Headband One", name.getText().toString().replace("\0", "").trim());
    }

    @Test
    public void downloadedNightIsFoundByItsWallClockStart() throws Exception {
        ContentValues remote = new ContentValues();
        // Wall-clock start is START shifted by the default time zone's offset at START; a zone two
        // hours ahead gives START + 7,200,000 ms. start_of_night_melmevo holds the same instant in
        // seconds.
        long wallClock = START + java.util.TimeZone.getDefault().getOffset(START);
        remote.put("start_of_night", wallClock);
        remote.put("start_of_night_orig", wallClock);
        remote.put("start_of_night_melmevo", wallClock / 1000);
        remote.put("timezone", "UTC");
        remote.put("source", ZeoContract.SleepRecord.SOURCE_REMOTE);
        remote.put("zq_score", 50);
        mApp.getContentResolver().insert(ZeoContract.SleepRecord.CONTENT_URI, remote);
        connectAndTrack();
        ContentValues night = night();
        assertEquals(87, (int) night.getAsInteger("zq_score"));
        Cursor c = mApp.getContentResolver().query(ZeoContract.SleepRecord.CONTENT_URI, null, null, null, null);
        // After tracking, the table must still hold one row, scored 87: the headband's night is
        // expected to land on the remote row inserted above rather than add another.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void startingMessageGivesVersionPartsUnsigned() throws Exception {
        // 200 is above 127, so read as a signed byte it would be −56; expecting "0.0.200" checks
        // that the part is read unsigned.
        mHeadband.softwareVersion = 200;
        connectAndTrack();
        assertEquals("0.0.200", headbandColumn("software_version"));
    }

    @Test
    public void stateUploadCarriesSerialAndSoftwareVersionAsText() throws Exception {
        // Stores account credentials through ObscuredSharedPreferences in the default preferences
        // before the headband connects.
        new com.melmevo.android.utility.ObscuredSharedPreferences(mApp,
                android.preference.PreferenceManager.getDefaultSharedPreferences(mApp)).edit()
                .putString("email", "sleeper@example.com").putString("password", "pw").commit();
        ContentValues known = new ContentValues();
        known.put("bluetooth_address", ADDRESS);
        known.put("serial", "12G0090001A");
        known.put("software_version", "0.0.61");
        // Pre-inserts a row with the serial and "0.0.61". The test then connects without
        // connectAndTrack and needs a debug message carrying both values as "sn:…;" and "sv:…;"
        // fields.
        mApp.getContentResolver().insert(ZeoContract.Headband.CONTENT_URI, known);
        mHeadband.connectTo(mService.get());
        waitFor("the state upload", pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String message : mWeb.debugMessages) {
                    if (message.contains("sn:12G0090001A;") && message.contains("sv:0.0.61;")) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }
}
