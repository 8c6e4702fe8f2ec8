/*
 * Tests the headband pairing, diagnostics and help screens against Robolectric's Bluetooth
 * shadows. setUp turns the default adapter on and creates a remote device with a fixed address
 * whose bond attempts succeed; a test turns bonding off when it needs a refusal. The tests drive
 * the screens by clicks and by sending the broadcasts the platform sends (device found, discovery
 * finished, bond state changed, adapter state changed). They idle the main looper so receivers
 * run, then check the intents started for HeadbandService or other activities, toasts, and the
 * flipper page on show. waitFor covers results that may arrive only after later looper passes.
 */
package com.melmevo.android;

import static com.melmevo.android.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.headband.HeadbandService;

@RunWith(RobolectricTestRunner.class)
public class HeadbandScreensTest {
    /**
     * The same address is used for the shadow device and for stored headband rows, so service
     * intents and the diagnostics page can be matched against it.
     */
    private static final String ADDRESS = "4C:98:EF:00:00:01";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;

    @Before
    public void setUp() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each test starts with the adapter on; bluetoothTurnedOffOutsidePairingStaysOff switches
        // it off again itself.
        shadowOf(mAdapter).setEnabled(true);
        mDevice = mAdapter.getRemoteDevice(ADDRESS);
        // The platform lets this headband bond.
        shadowOf(mDevice).setCreatedBond(true);
    }

    @Test
    public void pairingADiscoveredHeadbandConnectsIt() throws Exception {
        // Clicking pair starts discovery, which the next assertion checks before a found device is
        // announced.
        final AutopairActivity pairing = Robolectric.buildActivity(AutopairActivity.class).setup().get();
        pairing.findViewById(R.id.button_pair_headband).performClick();
        assertTrue(mAdapter.isDiscovering());
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
        // The bond is polled rather than read at once, so the test passes even when the app starts
        // bonding on a later looper pass.
        waitFor("the bond", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
            }
        });
        // The system tells of the new bond; the bond receiver hands the headband to the service.
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        // Idled so the bond-state receiver has run before the started services are searched.
        shadowOf(mApp.getMainLooper()).idle();
        // nextStartedService drains the started-service queue until an intent matches both class
        // and action, so unrelated starts before it are skipped.
        Intent add = TestUtil.nextStartedService(mApp, HeadbandService.class, HeadbandService.ACTION_HEADBAND_ADD);
        assertNotNull(add);
        assertEquals(mDevice, add.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));

        // The test sends the headband-connected action itself; on it the pairing screen shows the
        // completion toast and finishes.
        mApp.sendBroadcast(new Intent("com.melmevo.android.headband.action.HEADBAND_CONNECTED"));
        shadowOf(mApp.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.pairing_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(pairing.isFinishing());
    }

    @Test
    public void discoveryFindingNothingOrARefusedBondShowsTheNotFoundPage() throws Exception {
        AutopairActivity pairing = Robolectric.buildActivity(AutopairActivity.class).setup().get();
        pairing.findViewById(R.id.button_pair_headband).performClick();
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(mApp.getMainLooper()).idle();
        final ViewFlipper flipper = pairing.findViewById(R.id.flipper);
        // Child 6 of the flipper is the page this test treats as "not found"; it is checked by
        // identity against the current view.
        assertEquals(flipper.getChildAt(6), flipper.getCurrentView());

        // The system refuses to bond the headband found on the next try.
        shadowOf(mDevice).setCreatedBond(false);
        // Retrying restarts discovery; the found device now fails to bond, and the same page must
        // come back, which is polled because the result may come after the click returns.
        pairing.findViewById(R.id.try_pairing_again).performClick();
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
        waitFor("the not-found page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flipper.getCurrentView() == flipper.getChildAt(6);
            }
        });
    }

    @Test
    public void bluetoothTurnedOffOutsidePairingStaysOff() {
        // The adapter is off before the screen exists, so the state-changed broadcast arrives
        // while no pairing is running; the app must neither switch the adapter on nor start
        // discovery.
        shadowOf(mAdapter).setEnabled(false);
        Robolectric.buildActivity(AutopairActivity.class).setup();
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(mApp.getMainLooper()).idle();
        assertFalse(mAdapter.isEnabled());
        assertFalse(mAdapter.isDiscovering());
    }

    @Test
    public void diagnosticsShowsTheHeadbandAndSendsItsLedTapAndName() throws Exception {
        ContentValues headband = new ContentValues();
        headband.put("bluetooth_address", ADDRESS);
        headband.put("connected", true);
        headband.put("docked", true);
        // One stored headband, marked connected and docked, is what the diagnostics screen loads;
        // the screen fills in from the store, hence the waitFor on the address label.
        mApp.getContentResolver().insert(ZeoContract.Headband.CONTENT_URI, headband);
        final HeadbandDiagnosticsActivity diagnostics = Robolectric.buildActivity(HeadbandDiagnosticsActivity.class)
                .setup().get();
        waitFor("the headband's page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView address = diagnostics.findViewById(R.id.headband_bt_address);
                return address != null && ADDRESS.equals(address.getText().toString());
            }
        });
        diagnostics.findViewById(R.id.headband_led).performClick();
        // The LED tap starts HeadbandService with the set-LED-on action and the headband's address
        // under "headband_address".
        Intent led = TestUtil.nextStartedService(mApp, HeadbandService.class, HeadbandService.ACTION_HEADBAND_SET_LED_ON);
        assertNotNull(led);
        assertEquals(ADDRESS, led.getStringExtra("headband_address"));

        diagnostics.findViewById(R.id.headband_bt_name).performClick();
        // Idled so the rename dialog is showing before getLatestAlertDialog fetches it.
        shadowOf(mApp.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.headband_name_text)).setText("Bedroom");
        // Confirming sends both the address and the typed nickname to the service and also updates
        // the name label on the open page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(mApp.getMainLooper()).idle();
        Intent name = TestUtil.nextStartedService(mApp, HeadbandService.class, HeadbandService.ACTION_HEADBAND_SET_NAME);
        assertEquals(ADDRESS, name.getStringExtra("headband_address"));
        assertEquals("Bedroom", name.getStringExtra("headband_nickname"));
        assertEquals("Bedroom", ((TextView) diagnostics.findViewById(R.id.headband_bt_name)).getText().toString());
    }

    @Test
    public void diagnosticsWithoutHeadbandOpensPairing() throws Exception {
        Robolectric.buildActivity(HeadbandDiagnosticsActivity.class).setup();
        // With no headband stored, the screen opens pairing instead; the start is polled because
        // it follows the store query.
        waitFor("pairing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(mApp).getNextStartedActivity();
                return next != null && AutopairActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
    }

    @Test
    public void helpScreenUnpairsTheHeadbandsAndOpensPairing() {
        // The device is both bonded and listed among the adapter's bonded devices, so the unpair
        // button has one bond to remove; afterwards the state is BOND_NONE, pairing is started and
        // the help screen finishes.
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(mDevice));
        NotConnectedHelpActivity help = Robolectric.buildActivity(NotConnectedHelpActivity.class).setup().get();
        help.findViewById(R.id.unpair_pair_headband).performClick();
        assertEquals(BluetoothDevice.BOND_NONE, mDevice.getBondState());
        assertEquals(AutopairActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());
    }
}
