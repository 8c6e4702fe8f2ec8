/*
 * Runs as an Android service that keeps a set of headbands reachable over Bluetooth, marks one of
 * them active, and turns incoming intents into commands for them. onCreate clears stale connection
 * flags and active sleep records in the content provider, seeds the set from bonded devices not
 * yet stored there, registers a receiver, and starts a listening Bluetooth server when the adapter
 * is enabled. Headbands join the set in three ways: an ADD intent, the background search task, or
 * an incoming connection accepted by the server. Each of these goes through addHeadband, which may
 * promote the headband to active and broadcast it as online. The set and the active headband are
 * shared state, guarded in most paths by the service's own monitor; stopBluetooth tears everything
 * down and broadcasts offline.
 */
package com.melmevo.android.headband;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.melmevo.android.Log;
import com.melmevo.android.ZeoNotificationService;
import com.melmevo.android.alarm.Alarm;
import com.melmevo.android.bluetooth.BluetoothServer;
import com.melmevo.android.data.ZeoContract;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Bound clients reach the instance through HeadbandBinder, while started clients send intents that
 * onStartCommand dispatches; the service also listens for system and its own broadcasts in
 * mBroadcastReceiver.
 */
public class HeadbandService extends Service {
    /**
     * Key for the raw bytes that ACTION_HEADBAND_SEND_MESSAGE forwards unchanged to the active
     * headband.
     */
    public static final String EXTRA_MESSAGE_BYTES = "message_bytes";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_MESSAGE_TEXT = "message_text";

    /**
     * Of these actions, ONLINE, OFFLINE, NOT_FOUND and SEARCH_COMPLETE are sent by this service;
     * ADD, SEND_MESSAGE, the wake-window actions and the address-targeted set actions are handled
     * in onStartCommand; ON_HEAD and OFF_HEAD are received by mBroadcastReceiver.
     */
    public static final String ACTION_MESSAGE_RECEIVED =
        "com.melmevo.android.headband.action.MESSAGE_RECEIVED";

    public static final String ACTION_HEADBAND_SEARCH_COMPLETE =
        "com.melmevo.android.headband.action.ACTION_HEADBAND_SEARCH_COMPLETE";

    public static final String ACTION_HEADBAND_ONLINE =
        "com.melmevo.android.headband.action.HEADBAND_ONLINE";

    public static final String ACTION_HEADBAND_OFFLINE =
        "com.melmevo.android.headband.action.HEADBAND_OFFLINE";

    public static final String ACTION_HEADBAND_NOT_FOUND =
        "com.melmevo.android.headband.action.HEADBAND_NOT_FOUND";

    public static final String ACTION_HEADBAND_BLUETOOTH =
        "com.melmevo.android.headband.action.BLUETOOTH_STATUS";

    public static final String ACTION_HEADBAND_GET_TIME_OFFSET =
        "com.melmevo.android.headband.action.HEADBAND_GET_TIME_OFFSET";

    public static final String ACTION_HEADBAND_SET_LED_ON =
        "com.melmevo.android.headband.action.HEADBAND_SET_LED_ON";

    public static final String ACTION_HEADBAND_SET_LED_OFF =
        "com.melmevo.android.headband.action.HEADBAND_SET_LED_OFF";

    public static final String ACTION_HEADBAND_SET_LOCKED =
        "com.melmevo.android.headband.action.HEADBAND_LOCKED";

    public static final String ACTION_HEADBAND_SET_UNLOCKED =
        "com.melmevo.android.headband.action.HEADBAND_UNLOCKED";

    public static final String ACTION_HEADBAND_SET_NAME =
        "com.melmevo.android.headband.action.ACTION_HEADBAND_SET_NAME";

    public static final String ACTION_HEADBAND_WAKE_WINDOW_CLEAR =
        "com.melmevo.android.headband.action.ACTION_HEADBAND_WAKE_WINDOW_CLEAR";

    public static final String ACTION_HEADBAND_WAKE_WINDOW_SEND =
        "com.melmevo.android.headband.action.ACTION_HEADBAND_WAKE_WINDOW_SEND";

    public static final String ACTION_HEADBAND_SEND_MESSAGE =
        "com.melmevo.android.headband.action.ACTION_HEADBAND_SEND_MESSAGE";

    public static final String ACTION_HEADBAND_DOCKED =
        "com.melmevo.android.headband.action.HEADBAND_DOCKED";

    public static final String ACTION_HEADBAND_UNDOCKED =
        "com.melmevo.android.headband.action.HEADBAND_UNDOCKED";

    public static final String ACTION_HEADBAND_CONNECTED =
        "com.melmevo.android.headband.action.HEADBAND_CONNECTED";

    public static final String ACTION_HEADBAND_DISCONNECTED =
        "com.melmevo.android.headband.action.HEADBAND_DISCONNECTED";

    public static final String ACTION_HEADBAND_ON_HEAD =
        "com.melmevo.android.headband.action.HEADBAND_ON_HEAD";

    public static final String ACTION_HEADBAND_OFF_HEAD =
        "com.melmevo.android.headband.action.HEADBAND_OFF_HEAD";

    public static final String ACTION_HEADBAND_ADD =
        "com.melmevo.android.headband.action.HEADBAND_ADD";

    public static final String ACTION_HEADBAND_STATE_UPDATE =
        "com.melmevo.android.headband.action.ACTION_HEADBAND_STATE_UPDATE";


    public static final String ACTION_HEADBAND_BUTTON_PRESS =
        "com.melmevo.android.headband.action.HEADBAND_BUTTON_PRESS";

    public static final String ACTION_NEW_SLEEP_DATA =
        "com.melmevo.android.headband.action.NEW_SLEEP_DATA";

    public static final String ACTION_HEADBAND_BATTERY_DEAD =
            "com.melmevo.android.headband.action.HEADBAND_BATTERY_DEAD";

    /**
     * The address extra picks the target headband for set commands and is carried in ONLINE
     * broadcasts along with the name extra.
     */
    public static final String EXTRA_HEADBAND_ADDRESS = "headband_address";
    public static final String EXTRA_HEADBAND_ID = "headband_id";
    public static final String EXTRA_HEADBAND_NAME = "headband_nickname";

    /**
     * EVER_CONNECTED becomes true the first time any headband is added; DISMISSED_FAILURE is reset
     * to false whenever a sleep record is closed as killed on startup.
     */
    public static final String PREFERENCE_HEADBAND_EVER_CONNECTED = "headband_ever_connected";
    public static final String PREFERENCE_USER_DISMISSED_CHARGE = "user_dismissed_charge";
    public static final String PREFERENCE_USER_DISMISSED_FAILURE = "user_dismissed_failure_notification";

    /**
     * Matched with startsWith against bonded device addresses, so only devices whose first three
     * octets equal this prefix are seeded from the bond list.
     */
    public static final String ZEO_OUI = "4C:98:EF:";

    /**
     * Service record UUID that, together with ZEO_BT_ANDROID_NAME, is passed to BluetoothServer in
     * startBluetooth.
     */
    public static final UUID ZEO_BT_ANDROID_UUID =
        UUID.fromString("56b32a76-479b-43d4-99ff-42d79823d0a5");

    public static final UUID ZEO_BT_HEADBAND_UUID =
        UUID.fromString("56b32a76-479b-43d4-99ff-42d79823d0a6");

    public static final String ZEO_BT_ANDROID_NAME = "Zeo Android";

    private final IBinder mBinder = new HeadbandBinder();
    private static final String TAG = HeadbandService.class.getSimpleName();

    /**
     * Only the starting size of the HashSet; the set grows past it as more headbands are added.
     */
    private static final int HASH_INITIAL_CAPACITY = 3;

    /**
     * Null until the first addHeadband; it is the target of SEND_MESSAGE and of ONLINE broadcasts,
     * and it is cleared by removeAllHeadbands or when its device loses its bond.
     */
    private Headband mActiveHeadband;
    /**
     * Created in onCreate, before anything reads it; changes to it are mostly made inside
     * synchronized blocks on the service instance.
     */
    private Set<Headband> mHeadbands;

    private BluetoothServer mBluetoothServer;
    /**
     * An AsyncTask can execute only once, so findActiveHeadband swaps in a fresh instance after a
     * finished run.
     */
    private FindHeadbandsTask mFindHeadbandsTask;

    private SharedPreferences mPreferences;

    /**
     * Starts false and changes only when the receiver gets an ON_HEAD or OFF_HEAD broadcast.
     */
    private boolean mHeadbandOnHead;

    /**
     * Stores the headband and, if no headband is active or this one equals the active one, makes
     * it active and broadcasts ONLINE. For example, with A active, adding B puts B in the set but
     * leaves A active and sends nothing, while adding a new instance equal to A replaces A in both
     * places.
     */
    private void addHeadband(Headband headband) {
        Log.v(TAG, "Trying to add headband: " + headband);
        if (mActiveHeadband == null) {
            Log.v(TAG, "Adding active headband: " + headband);
        } else {
            Log.v(TAG, "Adding headband: " + headband + " but not replacing active.");
        }

        synchronized (this) {
            if (!mHeadbands.contains(headband)) {
                mHeadbands.add(headband);

            } else {
                // HashSet.add keeps an existing equal element and returns false, so the old entry
                // is removed first; this makes the new instance, with its new connection, the one
                // that is stored.
                mHeadbands.remove(headband);
                mHeadbands.add(headband);
                Log.w(TAG, "Headband already added: " + headband);
            }

            if (mActiveHeadband == null || mActiveHeadband.equals(headband)) {
                mActiveHeadband = headband;
                broadcastHeadbandOnline();
            }
        }

        // Written only while the flag is still false; commit writes synchronously, so later reads
        // on this thread see true.
        if (!mPreferences.getBoolean(PREFERENCE_HEADBAND_EVER_CONNECTED, false)) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(PREFERENCE_HEADBAND_EVER_CONNECTED, true);
            editor.commit();
        }
    }

    /**
     * A null device is ignored. Construction and connect run on a new thread rather than the
     * caller's, and the headband is added whether or not connect succeeds, because its return
     * value is not checked.
     */
    public void addHeadband(final BluetoothDevice device) {
        if (device != null) {
            new Thread() {
                @Override
                public void run() {
                    Headband headband = new Headband(HeadbandService.this, device);
                    headband.connect();
                    addHeadband(headband);
                }
            }.start();
        }
    }

    /**
     * Calls connect on each member one after another on the caller's thread; failures are not
     * collected.
     */
    public void connectAllHeadbands() {
        Log.v(TAG, "Connecting all headbands.");
        for (Headband headband : mHeadbands) {
            headband.connect();
        }
    }

    public void disconnectAllHeadbands() {
        Log.v(TAG, "Disconnecting all headbands.");
        for (Headband headband : mHeadbands) {
            headband.disconnect();
        }
    }

    /**
     * Does nothing if Bluetooth is unavailable or a search is already running; otherwise it prunes
     * failed headbands and starts the search task, creating a new task only when the old one has
     * FINISHED, since a PENDING task can still be executed.
     */
    public void findActiveHeadband() {
        Log.d(TAG, "async task status is: " + mFindHeadbandsTask.getStatus());

        if (!isBluetoothAvailable()) {
            Log.w(TAG, "Cannot find active headband without bluetooth running.");
        } else if (mFindHeadbandsTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.d(TAG, "Find active headband is already running.");
        } else {
            if (mFindHeadbandsTask.getStatus() == AsyncTask.Status.FINISHED) {
                mFindHeadbandsTask = new FindHeadbandsTask();
            }
            // Pruning first drops headbands whose connect failed, so the search can add fresh
            // instances for those devices.
            removeInvalidHeadbands();
            mFindHeadbandsTask.execute();
        }
    }

    public Headband getActiveHeadband() {
        return mActiveHeadband;
    }

    /**
     * Synchronized on the same monitor as the synchronized(this) blocks, so the array length and
     * its contents match one snapshot; the order is HashSet iteration order, not insertion order.
     */
    public synchronized String[] getAllHeadbandAddresses() {
        Log.d(TAG, "Returning addresses for all headbands " + mHeadbands);
        String headbandAddresses[] = new String[mHeadbands.size()];
        int i = 0;
        for (Headband headband : mHeadbands) {
            headbandAddresses[i] = headband.getAddress();
            i++;
        }
        return headbandAddresses;
    }

    public boolean hasActiveHeadband() {
        return mActiveHeadband != null;
    }

    public boolean isHeadbandOnHead() {
        return mHeadbandOnHead;
    }

    /**
     * Reports true whenever an active headband exists; the state of its connection is not checked.
     */
    public boolean isHeadbandOnline() {
        boolean online = true;
        if (mActiveHeadband == null) {
            Log.v(TAG, "Active headband did not exist.");
            online = false;
        }
        return online;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Headband service created.");

        // Preferences must be loaded before resetAllSleepRecords, which may write to them, and the
        // set must exist before addPreexistingHeadbands fills it.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mFindHeadbandsTask = new FindHeadbandsTask();
        mHeadbands = new HashSet<Headband>(HASH_INITIAL_CAPACITY);

        // Sets connected to false on every stored row that is currently marked connected, so
        // stored state shows no live connections until headbands reconnect.
        resetAllHeadbands();
        // Any sleep record still active is closed as service killed.
        resetAllSleepRecords();

        // Runs before the server starts, so the set already holds newly seeded bonded headbands
        // when the first connection is accepted.
        addPreexistingHeadbands();

        // Besides system time, ACL, bond and adapter events, the filter includes the service's own
        // ON_HEAD and OFF_HEAD actions, which update mHeadbandOnHead.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ACTION_HEADBAND_OFF_HEAD);
        intentFilter.addAction(ACTION_HEADBAND_ON_HEAD);
        registerReceiver(mBroadcastReceiver, intentFilter);

        // The server starts here only if an adapter exists and is enabled; otherwise a later
        // STATE_ON broadcast starts it through the receiver.
        if (isBluetoothAvailable()) {
            startBluetooth();
        }
    }

    /**
     * stopBluetooth cancels the search, shuts down the server, shuts down and forgets every
     * headband, and broadcasts OFFLINE before the receiver is unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Shutting down headband service.");
        stopBluetooth();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Every path, including the early returns, answers START_STICKY; a null intent or one without
     * an action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, "received intent with action: " + action);

                // The device comes from the standard BluetoothDevice extra; if it is missing,
                // addHeadband receives null and ignores it.
                if (ACTION_HEADBAND_ADD.equals(action)) {
                    BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d(TAG, "Attempting to add device from intent");
                    addHeadband(device);
                } else if (ACTION_HEADBAND_SEND_MESSAGE.equals(action)) {
                    // Delivered only to the active headband; without one, the message is silently
                    // dropped.
                    if (mActiveHeadband != null) {
                        byte[] bytes = intent.getByteArrayExtra(EXTRA_MESSAGE_BYTES);
                        mActiveHeadband.send(bytes);
                    }

                } else if (ACTION_HEADBAND_WAKE_WINDOW_CLEAR.equals(action) ||
                        ACTION_HEADBAND_WAKE_WINDOW_SEND.equals(action)) {
                    // CLEAR is applied to every headband in the set. For SEND, the alarm is read
                    // from the intent again for each headband, first from its byte-array form and
                    // then from the parcelable extra.
                    for (Headband headband : mHeadbands) {
                        if (ACTION_HEADBAND_WAKE_WINDOW_CLEAR.equals(action)) {
                            Log.d(TAG, "Clearing wake window on headband: " + headband);
                            headband.clearWakeWindow();
                        } else if (ACTION_HEADBAND_WAKE_WINDOW_SEND.equals(action)) {
                            Alarm alarm = Alarm.alarmFromByteArrayExtra(intent);
                            if (alarm == null) {
                                alarm = intent.getParcelableExtra("intent.extra.alarm");
                            }

                            // With no usable alarm, the method returns at the first headband, so
                            // no headband receives a wake window from this intent.
                            if (alarm == null) {
                                Log.e(TAG, "Could not extract alarm from wake window send intent.");
                                return START_STICKY;
                            } else {
                                Log.d(TAG, "Sending wake window to headband: " + headband);
                                headband.sendWakeWindow(alarm);
                            }
                        }
                    }
                } else if (ACTION_HEADBAND_GET_TIME_OFFSET.equals(action) ||
                        ACTION_HEADBAND_SET_LED_OFF.equals(action) ||
                        ACTION_HEADBAND_SET_LED_ON.equals(action) ||
                        ACTION_HEADBAND_SET_LOCKED.equals(action) ||
                        ACTION_HEADBAND_SET_NAME.equals(action) ||
                        ACTION_HEADBAND_SET_UNLOCKED.equals(action)) {
                    // The targeted commands need the address extra; each member is compared by
                    // exact string equality, and when no member matches, nothing is sent or
                    // logged.
                    String address = intent.getStringExtra(EXTRA_HEADBAND_ADDRESS);
                    if (address != null) {
                        for (Headband headband : mHeadbands) {
                            if (headband.getAddress().equals(address)) {
                                if (ACTION_HEADBAND_GET_TIME_OFFSET.equals(action)) {
                                    headband.sendTimeQuery();
                                } else if (ACTION_HEADBAND_SET_LED_OFF.equals(action)) {
                                    headband.sendLed(false);
                                } else if (ACTION_HEADBAND_SET_LED_ON.equals(action)) {
                                    headband.sendLed(true);
                                } else if (ACTION_HEADBAND_SET_LOCKED.equals(action)) {
                                    headband.sendBluetoothLock(true);
                                } else if (ACTION_HEADBAND_SET_NAME.equals(action)) {
                                    String name = intent.getStringExtra(EXTRA_HEADBAND_NAME);
                                    // A missing name ends the whole call before anything is sent.
                                    if (name == null) {
                                        Log.w(TAG, "Cannot set headband name without name sent as extra.");
                                        return START_STICKY;
                                    }
                                    Log.v(TAG, "Sending message to set headband name for address: " +
                                            address + " name: " + name);
                                    headband.sendHeadbandName(name);
                                } else if (ACTION_HEADBAND_SET_UNLOCKED.equals(action)) {
                                    headband.sendBluetoothLock(false);
                                } else {
                                    Log.w(TAG, "Action: " + action + " was not handled.");
                                }
                            }
                        }
                    } else {
                        Log.w(TAG, "Received headband set action without extra address.");
                    }
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Shutdown, clearing the set and clearing the active headband happen under one lock; the
     * OFFLINE broadcast is sent after the lock is released and is sent even when the set was
     * already empty.
     */
    public void removeAllHeadbands() {
        Log.v(TAG, "Removing all headbands.");
        synchronized (this) {
            for (Headband headband : mHeadbands) {
                Log.v(TAG, "Shutting down headband: " + headband);
                headband.shutdown();
            }
            mHeadbands.clear();
            mActiveHeadband = null;
        }
        sendBroadcast(new Intent(ACTION_HEADBAND_OFFLINE));
    }

    /**
     * The address must be non-null. Each match becomes active and triggers an ONLINE broadcast,
     * and when nothing matches the current active headband is kept.
     */
    public void setActiveHeadband(String address) {
        for (Headband headband : mHeadbands) {
            if (address.equals(headband.getAddress())) {
                mActiveHeadband = headband;
                broadcastHeadbandOnline();
            }
        }
    }

    /**
     * doInBackground runs on a worker thread, while onProgressUpdate and onPostExecute run on the
     * main thread; a cancelled run skips onPostExecute.
     */
    class FindHeadbandsTask extends AsyncTask<Void, Headband, Void> {
        /**
         * Holds only headbands whose connect succeeded during this run, including ones already in
         * mHeadbands.
         */
        private Set<Headband> foundHeadbands;

        @Override
        protected Void doInBackground(Void... unused) {
            Log.d(TAG, "Starting find headbands.");
            // Created before the Bluetooth check, so onPostExecute always has a set to test, and a
            // run with Bluetooth off ends with a NOT_FOUND broadcast.
            foundHeadbands = new HashSet<Headband>(mHeadbands.size());

            if (!isBluetoothAvailable()) {
                Log.e(TAG, "Cannot find headbands when bluetooth is not available.");
                return null;
            }

            // Every bonded device is wrapped here, with no address prefix filter, unlike
            // addPreexistingHeadbands.
            Set<Headband> preHeadbands = new HashSet<Headband>(mHeadbands.size());
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                preHeadbands.add(new Headband(HeadbandService.this, device));
            }

            for (Headband preheadband : preHeadbands) {
                // connect returns true on success; each success is published at once, so headbands
                // can become active before the whole search ends.
                if (preheadband.connect()) {
                    Log.v(TAG, "Found headband: " + preheadband);
                    foundHeadbands.add(preheadband);
                    publishProgress(preheadband);
                } else {
                    Log.v(TAG, "Could not connect to headband: " + preheadband);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Headband... headbands) {
            // This takes the same monitor as addHeadband's inner block; Java monitors are
            // reentrant, so calling addHeadband while holding it does not deadlock.
            synchronized (HeadbandService.this) {
                for (Headband headband : headbands) {
                    if (!mHeadbands.contains(headband)) {
                        addHeadband(headband);
                    } else {
                        // The known instance stays, so this fresh connection is closed.
                        headband.disconnect();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            Log.v(TAG, "preexecute.");
        }

        @Override
        protected void onPostExecute(Void unused) {
            // NOT_FOUND is sent only when no connect succeeded, and SEARCH_COMPLETE follows in
            // every case.
            if (foundHeadbands.isEmpty()) {
                Log.v(TAG, "No headbands found");
                sendBroadcast(new Intent(ACTION_HEADBAND_NOT_FOUND));
            } else {
                Log.v(TAG, "Finished search. New headbands were: " + foundHeadbands);
            }

            Intent intent = new Intent(ACTION_HEADBAND_SEARCH_COMPLETE);
            sendBroadcast(intent);
        }
    }

    /**
     * Lets in-process clients that bind to the service call its public methods directly.
     */
    public class HeadbandBinder extends Binder {
        public HeadbandService getService() {
            return HeadbandService.this;
        }
    }


    /**
     * Adds a provider row for each bonded device with the prefixed address that has no row yet.
     * Only those newly inserted devices enter mHeadbands here, and devices that already have rows
     * are left out.
     */
    private void addPreexistingHeadbands() {
        ContentResolver resolver = getContentResolver();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.w(TAG, "Unable to access bond device info; no Bluetooth adapter.");
        } else {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                if (device.getAddress().startsWith(ZEO_OUI)) {
                    Cursor headbandCursor = resolver.query(
                            ZeoContract.Headband.CONTENT_URI,
                            new String[] {"_id"},
                            "bluetooth_address =? ",
                            new String[] {device.getAddress()},
                            null);

                    // Only the count is needed, so the cursor is closed at once.
                    int count = headbandCursor.getCount();
                    headbandCursor.close();

                    if (count == 0) {
                        //bonded but not added. lets add them.
                        ContentValues values = new ContentValues(5);
                        values.put("bonded", true);
                        values.put("last_bond_timestamp", System.currentTimeMillis());
                        values.put("bluetooth_address", device.getAddress());
                        values.put("bluetooth_friendly_name", device.getName());
                        values.put("algorithm_mode", ZeoContract.Headband.ALGO_MODE_UNDEFINED);

                        // insert returns null on failure; in that case the device is logged and
                        // not added to the set.
                        Uri uri = resolver.insert(ZeoContract.Headband.CONTENT_URI, values);
                        if (uri != null) {
                            // Built from the address string, whereas the other paths build
                            // headbands from a device or a socket.
                            mHeadbands.add(new Headband(this, device.getAddress()));
                        } else {
                            Log.w(TAG, "Failure to add headband for preexisting bluetooth device: " + device);
                        }
                    }
                }
            }
        }
    }

    private void broadcastHeadbandOffline() {
        sendBroadcast(new Intent(HeadbandService.ACTION_HEADBAND_OFFLINE));
    }

    /**
     * Does nothing without an active headband; otherwise it broadcasts ONLINE with the address and
     * name, and starts the notification service with the address.
     */
    private void broadcastHeadbandOnline() {
        if (mActiveHeadband != null) {
            Intent intent = new Intent(ACTION_HEADBAND_ONLINE);
            intent.putExtra(EXTRA_HEADBAND_ADDRESS, mActiveHeadband.getAddress());
            intent.putExtra(EXTRA_HEADBAND_NAME, mActiveHeadband.getName());
            sendBroadcast(intent);

            Intent notificationIntent = new Intent(this, ZeoNotificationService.class);
            notificationIntent.putExtra(EXTRA_HEADBAND_ADDRESS, mActiveHeadband.getAddress());
            startService(notificationIntent);
        }
    }

    /**
     * True only when an adapter exists and is enabled; each failure case is logged at error level.
     */
    private boolean isBluetoothAvailable() {
        boolean available = false;
        BluetoothAdapter adapter =  BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "Bluetooth does not exist. Cannot use headband service.");
        } else if (!adapter.isEnabled()) {
            Log.e(TAG, "Bluetooth was disabled. Cannot use headband service.");
        } else {
            available = true;
        }
        return available;
    }

    /**
     * Candidates are collected first and removed afterwards, because removing from a HashSet while
     * iterating over it would throw ConcurrentModificationException.
     */
    private void removeInvalidHeadbands() {
        synchronized (this) {
            Set<Headband> headbandsToRemove = new HashSet<Headband>(mHeadbands.size());
            for (Headband headband : mHeadbands) {
                if (headband.hasConnectFailure()) {
                    Log.v(TAG, "Removing headband: " + headband);
                    headbandsToRemove.add(headband);
                }
            }
            mHeadbands.removeAll(headbandsToRemove);
        }
    }

    private void resetAllHeadbands() {
        ContentValues values = new ContentValues(1);
        values.put("connected", false);
        getContentResolver().update(
                ZeoContract.Headband.CONTENT_URI,
                values,
                "connected == 1",
                null);
    }

    /**
     * Rewrites every sleep record whose end reason is still ACTIVE to SERVICE_KILLED. If at least
     * one row changed, the dismissed-failure preference is reset to false.
     */
    private void resetAllSleepRecords() {
        ContentValues values = new ContentValues(1);
        values.put("end_reason", ZeoContract.SleepRecord.END_REASON_SERVICE_KILLED);
        int count = getContentResolver().update(
                ZeoContract.SleepRecord.CONTENT_URI,
                values,
                "end_reason=?",
                new String[] { Integer.toString(ZeoContract.SleepRecord.END_REASON_ACTIVE) });

        if (count > 0) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(PREFERENCE_USER_DISMISSED_FAILURE, false);
            editor.commit();
        }
    }

    /**
     * A new server is built on each call, and its accept callback is registered before its thread
     * starts, so no connection can be accepted without a handler.
     */
    private void startBluetooth() {
        mBluetoothServer = new BluetoothServer(ZEO_BT_ANDROID_NAME, ZEO_BT_ANDROID_UUID, this);
        mBluetoothServer.registerAcceptCallback(mAcceptCallback);

        new Thread(mBluetoothServer).start();
    }

    /**
     * cancel(true) may interrupt a running search; the server is null if startBluetooth never ran,
     * hence the check before shutdown.
     */
    private void stopBluetooth() {
        mFindHeadbandsTask.cancel(true);
        if (mBluetoothServer != null) {
            mBluetoothServer.shutdown();
            mBluetoothServer = null;
        }
        removeAllHeadbands();
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.w(TAG, "Received broadcast in headband services' receiver without action.");
            } else {
                // Every headband in the set gets a time sync, connected or not.
                if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                    Log.v(TAG, "Experienced time change; fixing all connected headband's time.");
                    for (Headband headband : mHeadbands) {
                        headband.doTimeSync();
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
                        BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                    // The last member whose address matches is chosen; only a known headband is
                    // disconnected, and OFFLINE is broadcast only in that case, even if it was not
                    // the active one.
                    BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.w(TAG, "Disconnect of device with address: " + device);
                    Headband headband = null;
                    for (Headband aHeadband : mHeadbands) {
                        if (aHeadband.getAddress().equals(device.getAddress())) {
                            headband = aHeadband;
                        }
                    }

                    if (headband != null) {
                        headband.disconnect();
                        broadcastHeadbandOffline();
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // A missing bond state extra defaults to BOND_NONE, so it is handled the same
                    // as an unbond.
                    int bondState =
                            intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bondState == BluetoothDevice.BOND_NONE) {
                        synchronized (HeadbandService.this) {
                            for (Headband headband : mHeadbands) {
                                if (headband.getAddress().equals(device.getAddress())) {
                                    headband.shutdown();
                                    // Breaking out right after the removal keeps the loop from
                                    // advancing its iterator over the changed set, which would
                                    // throw ConcurrentModificationException.
                                    mHeadbands.remove(headband);
                                    // Compared by identity, so only the exact stored instance
                                    // clears the active headband.
                                    if (mActiveHeadband == headband) {
                                        mActiveHeadband = null;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Only STATE_ON and STATE_TURNING_OFF cause action; a missing extra defaults
                    // to STATE_OFF, which is ignored.
                    int state =
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

                    if (state == BluetoothAdapter.STATE_ON) {
                        Log.d(TAG, "Bluetooth is on; starting bluetooth in headband service.");
                        startBluetooth();
                    } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        Log.d(TAG, "Bluetooth is turning off; stopping bluetooth in headband service.");
                        stopBluetooth();
                    }
                } else if (ACTION_HEADBAND_OFF_HEAD.equals(action)) {
                    Log.v(TAG, "headband service received off head message.");
                    mHeadbandOnHead = false;
                } else if (ACTION_HEADBAND_ON_HEAD.equals(action)) {
                    Log.v(TAG, "headband service received on head message.");
                    mHeadbandOnHead = true;
                } else {
                    Log.e(TAG, "Received unhandled action: " + action);
                }
            }
        }
    };

    /**
     * An accepted socket from a known address replaces that headband's socket and keeps the
     * instance; from an unknown address, a new headband is built around the socket and passed to
     * addHeadband, where it may become active.
     */
    private final BluetoothServer.AcceptCallback mAcceptCallback =
            new BluetoothServer.AcceptCallback() {
                @Override
                public void onAccept(BluetoothSocket socket) {
                    String address = socket.getRemoteDevice().getAddress();
                    Headband existing = null;
                    synchronized (HeadbandService.this) {
                        for (Headband headband : mHeadbands) {
                            if (headband.getAddress().equals(address)) {
                                existing = headband;
                                break;
                            }
                        }

                        if (existing != null) {
                            Log.v(TAG, "Accepting connection from existing headband : " + existing);
                            existing.setSocket(socket);
                        }

                        if (existing == null) {
                            Log.v(TAG, "Accepting connection from new headband");
                            existing = new Headband(HeadbandService.this, socket);
                            // addHeadband takes the same monitor again; reentrancy lets it run
                            // while this block already holds the lock.
                            addHeadband(existing);
                        }

                        Log.v(TAG, "Accepted connection: " + existing);
                    }
                }
            };
}
