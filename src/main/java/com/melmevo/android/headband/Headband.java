/*
 * Represents one headband over a Bluetooth link: incoming bytes are cut into ZeoMessage objects,
 * dispatched by type to handlers that write headband state, clock offsets and sleep records
 * through the content provider, and command messages are built and sent back. Each instance finds
 * or creates its headband row once, and that row URI links every handler, together with
 * mUriSleepRecord, the record this object last inserted, and mHasReceivedState, which is cleared
 * on connect and disconnect. Connection status writes close still-active sleep records of this
 * headband, broadcast headband actions and send or clear the smart wake window. Clock alignment
 * runs through the inner TimeSync state machine, started by doTimeSync and advanced by TIME_REPORT
 * messages, while headband state and starting details are uploaded over HTTP on separate threads.
 */
package com.melmevo.android.headband;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.melmevo.android.Log;
import com.melmevo.android.ZeoNotificationService;
import com.melmevo.android.alarm.Alarm;
import com.melmevo.android.bluetooth.BluetoothClient;
import com.melmevo.android.data.EnhancedCursor;
import com.melmevo.android.data.SyncService;
import com.melmevo.android.data.ZeoContract;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Provides an interface that represents the headband and the operations that can
 * be performed on it.
 */
public class Headband extends BluetoothClient implements ZeoContract.HeadbandColumns {
    // Tag for logging
    private static final String TAG = Headband.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * Reason codes written after "uhsr:" in the uploaded headband state; the battery-dead path
     * passes 1 and every connected-status write passes 2.
     */
    private static final int UPLOAD_HEADBAND_STATE_REASON_NULL = 0;
    private static final int UPLOAD_HEADBAND_STATE_REASON_BATTERY_DEAD = 1;
    private static final int UPLOAD_HEADBAND_STATE_REASON_HEADBAND_CONNECT = 2;

    /**
     * Earliest valid headband timestamp (Feb 1 2004; calendar months are zero based).
     */
    private static final long EARLIEST_DATE = new GregorianCalendar(2004, 1, 1).getTimeInMillis();

    /**
     * Starts false and is cleared again on each successful connect and each disconnect; the first
     * state report after that sets it and triggers the one-time sleep-record request and
     * notification service start.
     */
    private boolean mHasReceivedState;
    /**
     * One time sync state machine per headband; doTimeSync restarts it and TIME_REPORT messages
     * advance it.
     */
    private TimeSync mTimeSync;
    /**
     * Set in initialize; used only for the dismissed failure notification flag, which is cleared
     * whenever a sleep record of this headband is closed or updated.
     */
    private SharedPreferences mPreferences;

    /**
     * Consumes as many complete messages as the buffer holds and returns how many bytes it moved
     * past; a trailing partial header or partial message stops the loop with its bytes left out of
     * the count. Bytes that fail the header check, carry an invalid size or fail to decode are
     * stepped over one at a time until a header lines up again.
     */
    private BluetoothClient.OnReceiveListener mReceiveHandler = new BluetoothClient.OnReceiveListener() {
        @Override
        public int onReceive(ByteBuffer buffer) {
            
            // Only the limit is checked here; a buffer whose position already equals a nonzero
            // limit falls through to the loop, which ends at once and also returns 0.
            if (buffer.limit() == 0) {
                Log.w(TAG, "Called onReceive() without data in buffer.");
                return 0;
            }
            
            // Kept so the return value counts only bytes consumed by this call, whatever position
            // the buffer arrived with.
            int bufferStartPosition = buffer.position();
            // Set when the current position cannot start a message; the next iteration then
            // advances exactly one byte before trying again.
            boolean workAroundBadData = false;
       
            while (buffer.hasRemaining()) {
                
                // The skip happens at the top of the next iteration, after hasRemaining confirmed
                // there is a byte to step over. The cast makes the call bind to
                // Buffer.position(int) rather than to any ByteBuffer override.
                if (workAroundBadData) {
                    Log.w(TAG, "Working around bad data at buf position: " + buffer.position());
                    ((Buffer) buffer).position(buffer.position() + 1);
                    workAroundBadData = false;
                }

                // not enough bytes for a message header yet
                if (buffer.remaining() < ZeoMessage.HEADER_NBYTES) {
                    break;
                }
                
                // The header is checked at the current position; each failure costs one byte, so
                // three stray bytes ahead of a message take three iterations to pass, provided
                // each of them fails the check.
                if (!ZeoMessage.isValidHeader(buffer)) {
                    Log.v(TAG, "Message had bad header.");
                    workAroundBadData = true;
                } else {
                    
                    // A size of -1 marks a header whose length cannot be used; it is handled like
                    // a bad header and stepped over one byte at a time.
                    int messageSize = ZeoMessage.getMessageSize(buffer);                    
                    
                    if (messageSize == -1) {
                        Log.e(TAG, "Received message with invalid size.");
                        workAroundBadData = true;
                    } else {                        
                        // If fewer than messageSize bytes remain, the loop stops and those bytes
                        // stay out of the returned count.
                        if (buffer.remaining() < messageSize) {                            
                            break;
                        } else {
                            try {
                                // Decoding reads from the current position, and handleMessage runs
                                // within this same call, so the handlers' provider writes and
                                // replies happen before the next message is parsed.
                                ZeoMessage message = new ZeoMessage(buffer);
                                Log.v(TAG, "Received message: " + message);
                                handleMessage(message);
                            } catch (ZeoMessageException e) {
                                Log.w(TAG, "Failure to decode zeo message. Most likely incorrect message type.", e);
                                workAroundBadData = true;
                            } catch (ZeoMessageParseException e) {
                                Log.w(TAG, "Failure to parse the zeo message from the buffer.", e);
                                workAroundBadData = true;
                            }
                        }
                    }
                }
            }

            // Example: two stray bytes, one complete 20-byte message and part of a second message
            // return 22, provided the stray bytes fail the header check, decoding moves the
            // position past the 20 bytes and the leftover bytes do not yet hold the whole second
            // message.
            return buffer.position() - bufferStartPosition;
        }
    };

    /**
     * Row URI of this headband, found or created once per instance; the handlers read and write
     * headband columns through it.
     */
    private final Context mContext;
    private final Uri mUriHeadband;
    /**
     * Child URI for assert entries under this headband's row; each starting message inserts one
     * entry there.
     */
    private final Uri mUriAsserts;
    /**
     * The sleep record this object last inserted; only the insert path of handleMessageReportSleep
     * sets it, and the idle check in handleMessageStateReport and the next insert use it to close
     * that record.
     */
    private Uri mUriSleepRecord;

    /**
     * Constructs a new Headband object that represents the provided remote
     * device. We assume oneway socket connection is not yet established.
     * 
     * @param device The device that this object will interact with.
     */
    public Headband(Context context, BluetoothDevice device) {
        // The three constructors differ only in how the base class reaches the device and in the
        // connected status first written. Each sets mContext before findCreateHeadband, which
        // reads it, and calls initialize before updateHeadbandConnectedStatus, whose disconnected
        // path writes through mPreferences.
        super(device, context);
        
        mContext = context;
        mUriHeadband = findCreateHeadband(getAddress());
        // The asserts URI is built from the row id, so the row has to be found or created first.
        mUriAsserts = ZeoContract.Headband.buildAssertsUri(ZeoContract.Headband.getId(mUriHeadband));        
        initialize();
        // Writing disconnected at construction also closes any sleep records of this headband
        // still marked active, broadcasts a disconnected action and starts a state upload thread,
        // provided the row URI exists.
        updateHeadbandConnectedStatus(false);
    }

    /**
     * Constructs a new Headband object that represents the provided socket.
     * We assume the oneway socket connection is already established.
     * 
     * @param socket The connected socket to the remote device.
     */
    public Headband(Context context, BluetoothSocket socket) {
        super(socket, context);
 
        mContext = context;
        mUriHeadband = findCreateHeadband(getAddress());
        mUriAsserts = ZeoContract.Headband.buildAssertsUri(ZeoContract.Headband.getId(mUriHeadband));        
        initialize();
        // The socket counts as already connected, so the connected path runs now: it may request
        // device info when no serial is stored and sends or clears the wake window, each through
        // send, which drops messages while isConnected is false.
        updateHeadbandConnectedStatus(true);        
    }

    /**
     * Constructs a new Headband object that represents the provided bluetooth address.
     * We assume oneway socket connection is not yet established.
     * 
     * @param bluetoothAddress The bluetooth address of the remote device.
     */
    public Headband(Context context, String bluetoothAddress) {
        super(bluetoothAddress, context);
        mContext = context;
        // Unlike the other two constructors, the lookup uses the given address; a newly created
        // row still takes its stored address and name from mDevice.
        mUriHeadband = findCreateHeadband(bluetoothAddress);
        mUriAsserts = ZeoContract.Headband.buildAssertsUri(ZeoContract.Headband.getId(mUriHeadband));        
        initialize();
        updateHeadbandConnectedStatus(false);
    }
    
    private void initialize() {
        // The application context's default preferences are app-wide; this class uses them only
        // for the dismissed failure notification flag.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        mTimeSync = new TimeSync();
        // Registers the parser as the receive callback; the handlers it reaches rely on
        // mPreferences and mTimeSync, set just above.
        registerReceiveCallback(mReceiveHandler);
    }
    
    /**
     * Clears the current wake window from the headband.
     */
    public void clearWakeWindow() {
        // Builds, finalizes and sends a wake window message with offset, begin and end all 0; a
        // failure at any step is logged and nothing is sent.
        try {
            Log.v(TAG, "Clearing wake window.");
            ZeoMessage message = new ZeoMessage(new WakeupWindowMessage(0L, 0L, 0L));
            
            try {
                message.finalizeMessage();
            } catch (IOException e) {
                Log.w(TAG, "Failure to finalize clear wake window message.");
                return;
            }
            
            send(message);
        } catch (ZeoMessageException e) {
            Log.w(TAG, "Failure to create wake window clear message.");
        }
    }
    
    /**
     * Attempts to connect to the headband.
     * 
     * @return True if successful.
     */
    public boolean connect() {
        // Returns true when already connected without touching the stored status; only a fresh
        // connection or a failed attempt writes connected status.
        boolean result = true;
        if (this.isConnected()) {
            Log.d(TAG, "Already connected to " + mDevice.getName());
        } else if (connect(HeadbandService.ZEO_BT_HEADBAND_UUID)) {
            Log.d(TAG, "Successfully connected to " + mDevice.getName());
            // Cleared before the status write so that the first state report on this link again
            // requests the current sleep record.
            mHasReceivedState = false;
            updateHeadbandConnectedStatus(true);
        } else {
            Log.d(TAG, "Failed to connect to " + mDevice.getName());
            updateHeadbandConnectedStatus(false);
            result = false;
        }
        return result;
    }

    @Override
    public boolean disconnect() {
        Log.d(TAG, "Disconnect in headband.");
        // The state flag and the disconnected status write, which closes active records and
        // broadcasts, come before the base class closes the link; the base result is returned
        // unchanged.
        mHasReceivedState = false;
        updateHeadbandConnectedStatus(false);
        return super.disconnect();
    }
    
    /**
     * Causes a TimeSync query to be issued if need_time_sync is true.
     */
    public void doTimeSync() {
        doTimeSync(false);
    }
    
    /**
     * Causes a TimeSync query to be issued; when forced, regardless of whether
     * the headband needs a time sync.
     */
    public void doTimeSync(boolean force) {
        // force skips the provider check; otherwise needsTimeSync must find need_clock_offset or
        // need_time_sync set in the headband row.
        if ( force || needsTimeSync()) {
            Log.v(TAG, "Performing time sync in headband.");
            // reset puts the machine in its query state, so the update call below builds a time
            // query and moves to waiting for a report; a sync already in progress is abandoned.
            mTimeSync.reset();
            mTimeSync.mForceSync = force;
            // update returns null when the query cannot be built or finalized, and send ignores
            // null.
            send(mTimeSync.update());
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
        // A Headband equals only another Headband that the base class equality accepts; objects of
        // other types never compare equal.
        boolean result = false;
        if (this == other) {
            result = true;
        } else if (!(other instanceof Headband)) {
            result = false;
        } else {
            BluetoothClient that = (BluetoothClient) other;
            result = super.equals(that);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Shifting the base hash by a constant keeps equal Headbands hashing alike, given that the
        // base class's equals and hashCode agree.
        return super.hashCode() + 93;
    }

    /**
     * Sends the given message to the headband.
     * 
     * @param message
     */
    public void send(ZeoMessage message) {
        Log.v(TAG, "Attempting to send message : " + message);
        // A null message, which TimeSync.update can return, is ignored after being logged.
        if (message == null) {
            return;
        }

        // Messages are dropped, not queued, while the link is down.
        if (!isConnected()) {
            Log.d(TAG, "Sending message, but not connected...");
            return;
        }

        try {
            // Serialized whole and handed to the base byte-array send; every caller in this class
            // finalizes the message first.
            byte[] bytes = message.toBytes();
            send(bytes);
        } catch (IOException e) {
            Log.e(TAG, "Failure to convert a zeo message to bytes.", e);
        }
    }

    /**
     * Sends an array of messages to the headband.
     * 
     * @param messages
     */
    public void send(ZeoMessage[] messages) {
        // Packs all messages into one byte array and sends it in a single write; the array size is
        // the sum of getTotalMessageSize over the messages.
        if (!isConnected()) {
            Log.d(TAG, "Sending message, but not connected...");
            return;
        }

        int totalSize = 0;
        for (ZeoMessage message : messages) {
            totalSize += message.getTotalMessageSize();
        }

        // An empty array sums to 0 and is rejected here, as is any set whose sizes add up to zero
        // or less.
        if (totalSize <= 0) {
            Log.w(TAG, "Attempted to send list of messages that had invalid total size.");
            return;
        }

        byte[] messageBuffer = new byte[totalSize];
        ByteBuffer buffer = ByteBuffer.wrap(messageBuffer);

        // serialize writes each message at the buffer's position, so the bytes follow array order;
        // a message that fails is logged and the remaining ones are still written.
        for (ZeoMessage message : messages) {
            try {
                message.serialize(buffer);
            } catch (IOException e) {
                Log.w(TAG, "Failure to a zeo message in list to bytes.", e);
            }
        }

        // The wrapped array is sent, so it carries whatever the serialize calls wrote into it.
        send(messageBuffer);
    }

    /**
     * Sends a list of messages to the headband.
     * 
     * @param messages
     */
    public void send(List<ZeoMessage> messages) {
        // Empty lists return before the array send, so its size warning is never logged for them.
        if (!messages.isEmpty()) {
            send(messages.toArray(new ZeoMessage[messages.size()]));
        }
    }

    /**
     * Sends a command to the headband to lock or unlock bluetooth.
     */
    public void sendBluetoothLock(boolean lock) {
        ZeoMessage requestMessage = null;
        try {
            // Picks one of two fixed command ids; building, finalizing and sending then match
            // sendCommand.
            short command = lock ? CommandRequestMessage.ZEO_COMMAND_BLUETOOTH_LOCK
                    : CommandRequestMessage.ZEO_COMMAND_BLUETOOTH_UNLOCK;
            requestMessage = new ZeoMessage(new CommandRequestMessage(command));
            
            try {
                requestMessage.finalizeMessage();
            } catch (IOException e) {
                Log.w(TAG, "Failure to finalize lock/unlock bluetooth command request message.");
                return;
            }
            
            send(requestMessage);                        
        } catch (ZeoMessageException ex) {
            Log.w(TAG, "Failure to create the lock/unlock bluetooth command request message.");
            return;
        }
        
        // The same state query that handleHBStateChange sends. It goes out only if the lock
        // request was built and finalized.
        sendCommand(CommandRequestMessage.ZEO_COMMAND_QUERY_STATE);
    }
    
    /**
     * Sends a command request with the given command id.
     * 
     * @param commandId
     */
    public void sendCommand(short commandId) {
        // Builds, finalizes and sends a command carrying only the id; any failure is logged and
        // nothing is sent, and unlike sendCommandRequestMessage no result is reported.
        ZeoMessage message = null;
        CommandRequestMessage contents = new CommandRequestMessage(commandId);
        try {
            message = new ZeoMessage(contents);
        } catch (ZeoMessageException e) {
            Log.w(TAG, "Failure to create message with contents.", e);
            return;
        }

        try {
            message.finalizeMessage();
        } catch (IOException e) {
            Log.w(TAG, "Failure to finalize message.");
            return;
        }

        send(message);
    }

    /**
     * Sends a factory reset for the headband.
     */
    public void sendFactoryReset() {
        // wasSent only means the message was built, finalized and passed to send; send itself
        // returns quietly while disconnected, and the reset timestamp is written in either case.
        boolean wasSent = sendCommandRequestMessage(CommandRequestMessage.ZEO_COMMAND_FACTORY_RESET);
        
        if (!wasSent) {
            Log.w(TAG, "Failure to send factory reset message.");
        } else {            
            // record the time of the factory reset on the headband
            updateFactoryReset(mContext, mUriHeadband);
        }                
    }
    
    /**
     * Sends a command to set the headband name.
     * @param name Name of the headband.
     */
    public void sendHeadbandName(String name) {
        ZeoMessage message = null;
        try {
            // The set-up bluetooth message carrying the name goes out before any reboot command.
            message = new ZeoMessage(new SetUpBluetoothMessage(name));
        } catch (ZeoMessageException e) {
            Log.w(TAG, "Failure to create the set up bluetooth message.");
            return;
        }

        try {
            message.finalizeMessage();
        } catch (IOException e) {
            Log.w(TAG, "Failure to finalize the set up bluetooth message.");
            return;
        }

        send(message);        
        // The reboot decision reads the stored algorithm_mode, not a fresh report from the
        // headband; a row with no mode yet counts as undefined.
        int headbandStatus = findAlgorithmStatus(mContext.getContentResolver(), mUriHeadband);
        // A reboot follows only when the algorithm status is undefined or idle.
        if (headbandStatus == ZeoContract.Headband.ALGO_MODE_UNDEFINED || headbandStatus == ZeoContract.Headband.ALGO_MODE_IDLE) {
            sendCommand(CommandRequestMessage.ZEO_COMMAND_REBOOT);        
        }
    }
        
    /**
     * Sends a message that controls the on-headband LED.
     * @param on On/Off switch
     */
    public void sendLed(boolean on) {
        // Construction, finalizing and sending share one try; either exception is logged and
        // nothing is sent.
        try {
            ZeoMessage message = new ZeoMessage(new TestLedMessage(on));
            message.finalizeMessage();
            send(message);
        } catch (ZeoMessageException ex) {
            Log.w(TAG, "Failure to send test led message.");            
        } catch (IOException ex) {
            Log.w(TAG, "Failure to finalize message.");
        }
        
    }
    
    /**
     * Sends a reset sensor use command for headband.
     */
    public void sendResetSensorUse() {
        // As with the factory reset, the provider write depends only on the message reaching send.
        boolean wasSent = sendCommandRequestMessage(CommandRequestMessage.ZEO_COMMAND_RESET_SENSOR_USE);
        
        if (!wasSent) {
            Log.w(TAG, "Failure to send reset sensor use (sensor life) message.");
        } else {
            if (mUriHeadband == null) {
                Log.w(TAG, "Cannot update headband factory reset without valid headband.");            
                return;
            }
            ContentValues headbandValues = new ContentValues(1);
            // Stores the phone time of the reset under last_sensor_use_reset, which the state
            // upload reports.
            headbandValues.put("last_sensor_use_reset", System.currentTimeMillis());
            mContext.getContentResolver().update(mUriHeadband, headbandValues, null, null);
        }                
    }
    
    /**
     * Sends a time query to the headband immediately.
     */
    public void sendTimeQuery() {
        // Sends a query outside the TimeSync machine; the report that answers it updates the clock
        // offset but reaches TimeSync only while a sync is running.
        try {
            ZeoMessage message = new ZeoMessage(new TimeQueryMessage());
            message.finalizeMessage();
            send(message);            
        } catch (IOException e) {
            Log.w(TAG, "Failure to transmit time query message.");
        } catch (ZeoMessageException e) {
            Log.w(TAG, "Failure to finalize time query message.");
        }
    }

    /**
     * Given an alarm, determines if the wake window details of the alarm need to be sent
     * to the headband. 
     * 
     * @param alarm The alarm.
     */
    public void sendWakeWindow(Alarm alarm) {
        Log.v(TAG, "Attempting to send wake window.");
        if (alarm == null) {
            Log.e(TAG, "Cannot send smart wake details for null alarm.");
            return;
        }
        // Read once and used both for the past-alarm check and for the clamp below.
        long currentTimestamp = System.currentTimeMillis();

        long windowBeginTimestamp;
        long windowEndTimestamp;

        // A zero timestamp and any alarm at or before now send nothing.
        if (alarm.getTimestamp() == 0) {
            Log.w(TAG, "Unable to send wake window when timestamp is not defined.");
            return;
        }
        if (alarm.getTimestamp() <= currentTimestamp) {
            Log.w(TAG, "Unable to send alarm timestamp details in the past.");
            return;
        }
        // The wake window is multiplied out from minutes to milliseconds. Example: an alarm at now
        // + 60 min with a 30 min window gives begin = alarm − 1,800,000 ms = now + 30 min; with a
        // 90 min window begin would be now − 30 min and is raised to now below.
        windowBeginTimestamp = alarm.getTimestamp() - (alarm.getWakeWindow() * 60 * 1000);
        // A negative begin is only logged; since now is positive it is then clamped to now anyway.
        if (windowBeginTimestamp < 0) {
            Log.w(TAG, "Attempt to set wake begin timestamp earlier than Unix epoch.");
        }

        if (windowBeginTimestamp <= currentTimestamp) {
            windowBeginTimestamp = currentTimestamp;
        }
        windowEndTimestamp = alarm.getTimestamp();

        Log.d(TAG, "Computed wake window details begin timestamp = " + windowBeginTimestamp
                + " end window timestamp = " + windowEndTimestamp);

        // The bounds stay in phone time; the stored clock offset, 0 when no row is found, is
        // passed to the message beside them.
        long storedTimestampOffset = getTimestampOffset();

        Log.d(TAG, "Send wake window details (w/ offset) begin timestamp = " + windowBeginTimestamp 
                + " end window timestamp = " + windowEndTimestamp);
        try {
            ZeoMessage message = new ZeoMessage(new WakeupWindowMessage(storedTimestampOffset,
                    windowBeginTimestamp, windowEndTimestamp));

            try {
                message.finalizeMessage();
            } catch (IOException e) {
                Log.w(TAG, "Unable to finalize wake window message.");
                return;
            }

            send(message);
        } catch (ZeoMessageException e) {
            Log.w(TAG, "Failure to build zeo message with wake window contents.");
        }
    }
    
    /**
     * Only disconnects, so the same flag reset, status write and record closing as disconnect
     * apply.
     */
    public void shutdown() {
        this.disconnect();
    }

    @Override
    public void startThreads() {
        super.startThreads();
        // Connected status is written after the base threads start, which runs the serial check
        // and the wake window send or clear.
        updateHeadbandConnectedStatus(true);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getClass().getName() + "[name=" + getName() + ", address=" + getAddress()
                + ", connected=" + isConnected() + ", mCommFailures=" + mCommFailures + "]";
    }

    /**
     * Broadcasts the given action to the system. The headband extras are replenished in the
     * intent just before it is sent over the system.
     * 
     * @param action
     */
    private void broadcastAction(String action) {
        final Intent intent = new Intent(action);
        
        // With no row URI nothing is broadcast; otherwise every headband broadcast carries the row
        // id, the address and the device name.
        if (mUriHeadband == null) {
            Log.w(TAG, "No headband URI found; cannot send broadcast.");
            return;
        }
        
        // parseId takes the id from the last path segment of the row URI.
        intent.putExtra("headband_id", ContentUris.parseId(mUriHeadband));
        intent.putExtra("headband_address", getAddress());
        intent.putExtra("headband_nickname", mDevice.getName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Locates the headband in the content provider given its unique bluetooth
     * address and returns a Uri to it, or it creates one and returns the Uri.
     * 
     * @param bluetoothAddress Unique bluetooth address of the headband.
     * @return Uri to the headband.
     */
    private Uri findCreateHeadband(String bluetoothAddress) {

        Uri result = null;
        Log.d(TAG, "Attempting to find/create headband from provider.");
        ContentResolver contentResolver = mContext.getContentResolver();

        // lookup existing using address
        Uri uriHeadband = ZeoContract.Headband.buildAddressUri(bluetoothAddress);
        // Looks the row up by address; the cursor is closed on both branches before anything is
        // returned.
        EnhancedCursor cursor = new EnhancedCursor(contentResolver.query(uriHeadband, null, null,
                null, null));

        if (cursor.getCount() > 0) {
            Log.d(TAG, "Found existing headband in provider.");
            cursor.moveToFirst();
            // Only the first matching row is used, and its URI is rebuilt from its _id.
            long id = cursor.getLong("_id");
            result = ZeoContract.Headband.buildUri(id);
            cursor.close();
        } else {
            cursor.close();
            Log.d(TAG, "Did not find existing headband. Creating one.");
            ContentValues values = new ContentValues();
            // The new row's address and name come from mDevice, and its URI is whatever the insert
            // returns.
            values.put("bluetooth_address", mDevice.getAddress());
            values.put("bluetooth_friendly_name", mDevice.getName());
            // The undefined mode is what findAlgorithmStatus returns for an unknown status, so a new
            // headband counts as unknown until a state report writes a real mode.
            values.put("algorithm_mode", ZeoContract.Headband.ALGO_MODE_UNDEFINED);
            result = contentResolver.insert(ZeoContract.Headband.CONTENT_URI, values);            
        }
        return result;
    }

    /**
     * Attempts to locate offset in provider under headband and returns it.
     * 
     * @return Offset value found in provider otherwise returns zero.
     */
    private long getTimestampOffset() {

        // Returns the stored clock_offset, which handleMessage writes as phone time minus headband
        // time, so adding it turns headband timestamps into phone time; 0 when the row is missing.
        Cursor cursor = mContext.getContentResolver().query(mUriHeadband,
                new String[] {
                    "clock_offset"
                }, null, null, null);

        long offset = 0;

        if (cursor.moveToFirst()) {
            offset = cursor.getLong(0);
            Log.d(TAG, "Found offset for headband: " + offset);
        } else {
            Log.v(TAG, "No clock offset found for this headband.");
        }

        cursor.close();
        return offset;
    }

    /**
     * Handles a zeo message received from the headband.
     * 
     * @param receivedMessage
     */
    private void handleMessage(ZeoMessage receivedMessage) {
        // Dispatches on message type; getContents is cast to the class each type carries, so each
        // type and its contents class must stay paired.
        switch (receivedMessage.getType()) {
            case MessageType.HB_ACKNOWLEDGE:
                Log.v(TAG, "Received HB Acknowledge message: " + receivedMessage);
                break;
            case MessageType.HB_STARTING:
                Log.v(TAG, "Handling headband starting message");
                handleHBStartingMessage((HBStartingMessage)receivedMessage.getContents());                
                break;
            case MessageType.HB_STATE_CHANGE_REPORT:
                Log.v(TAG, "Received HB state change report.");
                handleHBStateChange((HBStateChangeReportMessage)receivedMessage.getContents());
                break;
            case MessageType.REPORT_ACCELEROMETER:
            // These three types are accepted without any action or log.
            case MessageType.REPORT_ERROR:
            case MessageType.TIME_QUERY:
                break;
            case MessageType.REPORT_SLEEP:
                Log.v(TAG, "Handling sleep report.");
                handleMessageReportSleep((ReportSleepMessage) receivedMessage.getContents());
                break;
            case MessageType.STATE_REPORT:
                Log.v(TAG, "Handling state report");
                handleMessageStateReport((StateReportMessage) receivedMessage.getContents());
                break;
            case MessageType.TIME_REPORT:
                Log.v(TAG, "Responding to time report message from headband.");
                TimeReportMessage timeReport = (TimeReportMessage) receivedMessage.getContents();
                // Every time report resets the offset to phone now minus headband time, whether or
                // not a sync is running. Example: phone at 1,000,000 ms and headband at 400,000 ms
                // store 600,000.
                updateClockOffset(System.currentTimeMillis() - timeReport.mCurrentTime);
                if (mTimeSync.isSyncing()) {
                    // The report is recorded first so that the following update acts on the state
                    // nextState chose from it.
                    mTimeSync.receivedMessage(timeReport);
                    // If the clock needs correcting, this update returns the time report message
                    // and moves to the query state; if the sync has finished, it returns null and
                    // nothing more is sent.
                    ZeoMessage message = mTimeSync.update();
                    if (message != null) {
                        Log.v(TAG, "Sending next message to headband.");
                        send(message);
                        
                        // The second update builds a fresh query at once, so the correction and
                        // the next check go out back to back and the machine then waits for the
                        // next report.
                        if (mTimeSync.isSyncing()) {
                            message = mTimeSync.update();
                            send(message);
                        }
                        
                    }
                } else {
                    Log.d(TAG, "Received time report but not passing information to timesync as not currently syncing.");
                }
                break;
            case MessageType.WAKEUP_NOTIFY:
                handleWakeupNotifyMessage((WakeupNotifyMessage) receivedMessage.getContents());
                break;
            default:
                // Unknown types are logged and dropped; parsing continues with the next message.
                Log.e(TAG, "Unable to handle message with type: " + receivedMessage.getType());
        }
    }

    /**
     * @param startingMessage
     */
    private void handleHBStartingMessage (HBStartingMessage startingMessage) {
        // A starting message not sent as a query response marks a headband start: the clock offset
        // and sync flag are reset, open records closed and a disconnect broadcast. Query responses
        // skip this block and only refresh device details and asserts.
        if (!startingMessage.mQueryResponse) {
            // Equals phone now minus a headband time of 0, by the same rule the time report uses.
            updateClockOffset(System.currentTimeMillis());
            // updateClockOffset has just cleared need_clock_offset, so need_time_sync must be set
            // here for the unforced doTimeSync below to pass its check.
            updateTimeSyncNeeded(true);
            Log.d(TAG, "HB started up; now performing time sync.");
            doTimeSync();

            Log.d(TAG, "Update sleep record end_reason to disconnected due to receiving HB starting message.");
            ContentValues sleepRecordValues = new ContentValues(1);
            sleepRecordValues.put("end_reason", ZeoContract.SleepRecord.END_REASON_DISCONNECTED);
            // Any record of this headband still active is closed as disconnected. The dismissed
            // flag is cleared only when a row was closed, so the failure notification can show
            // again.
            int rowsUpdated = mContext.getContentResolver().update(ZeoContract.SleepRecord.CONTENT_URI, sleepRecordValues, "end_reason=? AND headband_id=?" , new String[] { Integer.toString(ZeoContract.SleepRecord.END_REASON_ACTIVE), Long.toString(ContentUris.parseId(mUriHeadband)) });
            if (rowsUpdated > 0) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("user_dismissed_failure_notification", false);
                editor.commit();
            }

            this.broadcastAction("com.melmevo.android.headband.action.HEADBAND_DISCONNECTED");
        }
        
        Log.v(TAG, "Starting message is: "+startingMessage);
        // If the starting message yields no values, the device columns, assert entry and upload
        // are all skipped, though the restart handling above has already run.
        ContentValues values = startingMessage.toContentValues();
        
        if (values == null) {
            Log.e(TAG, "Failure to convert starting message to content values. Aborting update/insert.");
            return;
        }
        
        // An update only; the row was found or created at construction.
        mContext.getContentResolver().update(mUriHeadband, values, null, null);
        // A fresh ContentValues keeps the device columns out of the assert entry.
        values = new ContentValues();
        values.put("assert_function", startingMessage.mLastAssertFunction);
        values.put("assert_line", startingMessage.mLastAssertLine);
        
        Log.d(TAG, "asserts uri = " + mUriAsserts.toString());
        // Every starting message adds an assert entry, query responses included, so repeated
        // queries add repeated rows.
        mContext.getContentResolver().insert(mUriAsserts, values);
        
        // A reset cause of 0 is recorded as a factory reset at the current phone time.
        if (startingMessage.mResetCause==0) {
            updateFactoryReset(mContext, mUriHeadband);
        }
        // The HTTP upload runs on its own thread so the network request does not hold up message
        // parsing.
        new Thread() {
            @Override public void run() {
                uploadStartingMessage(startingMessage);
            }
        }.start();
    }
    
    /**
     * @param report
     */
    private void handleHBStateChange(HBStateChangeReportMessage report) {

        ContentValues values = new ContentValues();
        // One phone timestamp serves whichever event column this report sets.
        long currentTime = System.currentTimeMillis();
        
        // The user sleep events are only logged, and any event not listed is ignored.
        if (report.mEvent==HBStateChangeReportMessage.EVENT_OFF_HEAD) {
            Log.v(TAG, "Received headband off head state.");
            values.put("last_offhead_timestamp", currentTime);
            values.put("on_head", false);
            mContext.getContentResolver().update(mUriHeadband, values, null, null);
        } else if (report.mEvent==HBStateChangeReportMessage.EVENT_ON_HEAD) {
            Log.v(TAG, "Received headband on head state.");
            values.put("last_onhead_timestamp", currentTime);
            values.put("on_head", true);
            mContext.getContentResolver().update(mUriHeadband, values, null, null);
        } else if (report.mEvent==HBStateChangeReportMessage.EVENT_DOCKED) {
            
            // Docking and undocking also broadcast actions; on-head and off-head events only
            // update the row.
            values.put("last_docked_timestamp", currentTime);
            values.put("docked", true);
            mContext.getContentResolver().update(mUriHeadband, values, null, null);
            this.broadcastAction("com.melmevo.android.headband.action.HEADBAND_DOCKED");
            
        } else if (report.mEvent==HBStateChangeReportMessage.EVENT_UNDOCKED) {
            
            values.put("last_undocked_timestamp", currentTime);
            values.put("docked", false);
            mContext.getContentResolver().update(mUriHeadband, values, null, null);
            this.broadcastAction("com.melmevo.android.headband.action.HEADBAND_UNDOCKED");

            Log.d(TAG, "Performing time sync on undock.");
            // Undocking asks for an unforced sync, which runs only if the row flags a need.
            doTimeSync();
        } else if (report.mEvent==HBStateChangeReportMessage.EVENT_LOW_BATTERY) {
            ContentResolver contentResolver = mContext.getContentResolver();
            ContentValues sleepRecordValues = new ContentValues(1);
            sleepRecordValues.put("end_reason", ZeoContract.SleepRecord.END_REASON_BATTERY_DEAD);
            // When the battery dies, the active records of this headband are closed as battery
            // dead.
            int rowsUpdated = contentResolver.update(ZeoContract.SleepRecord.CONTENT_URI, sleepRecordValues, "end_reason=? AND headband_id=?" , new String[] { Integer.toString(ZeoContract.SleepRecord.END_REASON_ACTIVE), Long.toString(ContentUris.parseId(mUriHeadband)) });
            // The dismissed flag is cleared only when at least one record was actually closed.
            if (rowsUpdated > 0) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("user_dismissed_failure_notification", false);
                editor.commit();
            }


            // Records when the battery died; the upload thread below then reports the state with
            // the battery-dead reason.
            ContentValues headbandValues = new ContentValues(1);
            headbandValues.put("last_battery_died_timestamp", System.currentTimeMillis());            
            contentResolver.update(mUriHeadband, headbandValues, null, null);
            
            this.broadcastAction("com.melmevo.android.headband.action.HEADBAND_BATTERY_DEAD");
            
            new Thread() {
                @Override public void run() {
                    uploadHeadbandState(UPLOAD_HEADBAND_STATE_REASON_BATTERY_DEAD);
                }
            }.start();
            
        } else if (report.mEvent==HBStateChangeReportMessage.EVENT_SLEEP_MODE_CHANGED ||
                   report.mEvent==HBStateChangeReportMessage.EVENT_SLEEP_NIGHT_ENDED ||
                   report.mEvent==HBStateChangeReportMessage.EVENT_SLEEP_NIGHT_RESTORED ||
                   report.mEvent==HBStateChangeReportMessage.EVENT_SLEEP_NIGHT_SAVED ||
                   report.mEvent==HBStateChangeReportMessage.EVENT_SLEEP_NIGHT_STARTING ||
                   report.mEvent==HBStateChangeReportMessage.EVENT_SLEEP_STATE_CHANGE) {

            // The sleep send requests the current recording, per handleMessageStateReport, so
            // together with the state query this refreshes the stored state and the sleep record.
            Log.i(TAG, "Algorithm/sleep state changed; requesting state & record");                        
            sendCommand(CommandRequestMessage.ZEO_COMMAND_QUERY_STATE);
            sendCommand(CommandRequestMessage.ZEO_COMMAND_SLEEP_SEND);
            
        } else if (report.mEvent==HBStateChangeReportMessage.EVENT_USER_SLEEP_LOCKED) {
            Log.v(TAG, "Received user sleep locked event.");
        } else if (report.mEvent==HBStateChangeReportMessage.EVENT_USER_SLEEP_OFF) {
            Log.v(TAG, "Received user sleep off event.");
        } else if (report.mEvent==HBStateChangeReportMessage.EVENT_USER_SLEEP_ON) {
            Log.v(TAG, "Received user sleep on event.");
        } else if (report.mEvent==HBStateChangeReportMessage.EVENT_USER_SLEEP_RESTART) {
            Log.v(TAG, "Received user sleep restart event.");            
        }
    }
    
    /**
     * Handles a ReportSleepMessage from the headband.
     * 
     * @param sleepMessage
     */
    private void handleMessageReportSleep(ReportSleepMessage sleepMessage) {
        ContentResolver contentResolver = mContext.getContentResolver();
        // A user-initiated report is broadcast as a button press before any checks, so it goes out
        // even when the record is discarded below.
        if (sleepMessage.mReport.mUserInitiated) {
            this.broadcastAction("com.melmevo.android.headband.action.HEADBAND_BUTTON_PRESS");            
        }

        // The report's own column values; its times are still headband times until shifted below.
        ContentValues values = sleepMessage.mReport.toContentValues();

        if (values == null) {
            Log.e(TAG, "Failure to convert sleep report to content values; aborting.");
            return;
        }

        // Read once and applied to every shifted time and to the fallback lookup.
        long offsetRecorded = getTimestampOffset();
        long displayStartOfNightTimeOriginal = values.getAsLong("start_of_night_orig");
        // Example: a headband start of 5,000 ms is far below EARLIEST_DATE, so the record is
        // dropped and, being nonzero, an unforced sync is requested; a start of exactly 0 is
        // dropped without a sync.
        if (displayStartOfNightTimeOriginal < EARLIEST_DATE) {
            Log.w(
                    TAG,
                    "Discarding record with invalid timestamp: " + displayStartOfNightTimeOriginal + " < " + EARLIEST_DATE + " and with hypnogram start time " + sleepMessage.mReport.mDisplayHypnogramStartTime +
                    " and with start of night with offset " + (displayStartOfNightTimeOriginal + offsetRecorded));
            if (displayStartOfNightTimeOriginal != 0) {
                doTimeSync();
            }

            Log.d(TAG, "Aborting headband sleep record insert/update.");
            return;
        }

        // A valid record also triggers a sync when the row flags a need.
        if (needsTimeSync()) {
            doTimeSync();
        }

        int algorithmStatus = findAlgorithmStatus(contentResolver, mUriHeadband);
        // Undefined means there is no headband row, or algorithm_mode is still the undefined mode
        // written when the row was created. In both cases nothing is stored until a state report
        // supplies a mode.
        if (algorithmStatus == ZeoContract.Headband.ALGO_MODE_UNDEFINED) {
            Log.e(TAG, "Unable to find out algorithm status for current headband; aborting.");
            return;
        }

        // An active or tentatively active status marks the record open with end_reason 1, which
        // the disconnect, restart, battery-dead and idle-mode paths later replace. An idle or
        // tentatively idle status stores 0. Any other status leaves end_reason out of the values,
        // so an update keeps the stored one.
        if (algorithmStatus == ZeoContract.Headband.ALGO_MODE_ACTIVE
                || algorithmStatus == ZeoContract.Headband.ALGO_MODE_TENTATIVE_ACTIVE) {
            values.put("end_reason", ZeoContract.SleepRecord.END_REASON_ACTIVE);
        } else if (algorithmStatus == ZeoContract.Headband.ALGO_MODE_IDLE || algorithmStatus == ZeoContract.Headband.ALGO_MODE_TENTATIVE_IDLE) {
            values.put("end_reason", ZeoContract.SleepRecord.END_REASON_COMPLETE);
        } else {
            Log.w(TAG, "Attempt to update end reason with invalid headband algo state.");
        }

        // Ties the record to this headband's row id.
        values.put("headband_id", ContentUris.parseId(mUriHeadband));

        // The first lookup matches the untranslated headband start; the fallback converts it to
        // local wall-clock seconds.
        Uri uriSleepRecord = ZeoContract.SleepRecord.findByOriginalStartTime(contentResolver,
                displayStartOfNightTimeOriginal);

        if (uriSleepRecord == null) {
            Log.d(
                    TAG,
                    "Was not able to find record by original start time.");
            // startOfNight is in phone time. startMelmevo is its local wall-clock time in seconds, as
            // the provider stores start_of_night_melmevo.
            long startOfNight = displayStartOfNightTimeOriginal + offsetRecorded;
            // Example: a start of 1,300,000,000,000 ms with a zone offset of +3,600,000 ms at that
            // instant gives (1,300,000,000,000 + 3,600,000) / 1000 = 1,300,003,600.
            long startMelmevo = (startOfNight + TimeZone.getDefault().getOffset(startOfNight)) / 1000;
            uriSleepRecord = ZeoContract.SleepRecord.findByMelmevoStartTime(contentResolver,  startMelmevo);
        }

        // A record without a zone, or one whose zone id starts with UTC, takes the phone's current
        // default zone id.
        if (ZeoContract.SleepRecord.hasTimeZone(contentResolver, uriSleepRecord) == false || ZeoContract.SleepRecord.getTimeZone(contentResolver, uriSleepRecord).startsWith("UTC")) {
            Log.d(TAG, "No existing timezone, storing timezone information into sleep record.");
            values.put("timezone", TimeZone.getDefault().getID());
        }

        // A record not yet uploaded has every timestamp derived again from the current offset.
        if (ZeoContract.SleepRecord.wasUploaded(contentResolver, uriSleepRecord) == false) {
            values.put("start_of_night", displayStartOfNightTimeOriginal + offsetRecorded);
            
            long endOfNightRaw = values.getAsLong("end_of_night");
            // Only positive times are shifted; a zero stays zero instead of becoming the bare
            // offset.
            if (endOfNightRaw > 0) {
                values.put("end_of_night", endOfNightRaw + offsetRecorded);
            }
            long displayHypnogramStartTime = values.getAsLong("display_hypnogram_start_time");
            if (displayHypnogramStartTime > 0) {
                values.put("display_hypnogram_start_time", displayHypnogramStartTime + offsetRecorded);
            }

            long insufficientDataStartTime = values.getAsLong("insufficient_data_start_time");
            if (insufficientDataStartTime > 0) {
                values.put("insufficient_data_start_time", insufficientDataStartTime + offsetRecorded);
            }
        } else {
            Log.d(TAG, "Record previously uploaded; not updating timestamps with current offset.");
            // This branch writes no start_of_night of its own, and the other three times use the
            // offset stored with the record instead of the headband's current one.
            long realOffset = ZeoContract.SleepRecord.getOffset(contentResolver, uriSleepRecord);
            long endOfNight = values.getAsLong("end_of_night");
            if (endOfNight > 0) {
                values.put("end_of_night", endOfNight + realOffset);
            }
            long displayHypnogramStartTime = values.getAsLong("display_hypnogram_start_time");
            if (displayHypnogramStartTime > 0) {
                values.put("display_hypnogram_start_time", displayHypnogramStartTime + realOffset);
            }

            long insufficientDataStartTime = values.getAsLong("insufficient_data_start_time");
            if (insufficientDataStartTime > 0) {
                values.put("insufficient_data_start_time", insufficientDataStartTime + realOffset);
            }
        }

        // store data
        synchronized (this) {
            // The block orders inserts and the mUriSleepRecord bookkeeping among calls on this
            // object.
            if (uriSleepRecord == null) {
                
                // A new record is inserted only when neither lookup matched.
                Uri tempResult = contentResolver.insert(ZeoContract.SleepRecord.CONTENT_URI, values);
                if (tempResult == null) {
                    Log.w(TAG, "Failure to insert sleep record into database. Values were: " + values);
                }
                
                // then we have a new sleep record.
                else if (mUriSleepRecord == null) {
                    // the headband has been freshly powered - so there was no prior record. store this.
                    mUriSleepRecord = tempResult;    
                } else if (!mUriSleepRecord.equals(tempResult)) {
                    // we have received a new sleep record while there is an old sleep record already stored. this means a previous sleep record was terminated unexpectedly.
                    ContentValues endReasonValues;
                    // The previously tracked record is closed as complete only if its end_reason
                    // is still active; the new record then becomes the tracked one.
                    endReasonValues = new ContentValues(1);                    
                    endReasonValues.put("end_reason", ZeoContract.SleepRecord.END_REASON_COMPLETE);
                    contentResolver.update(mUriSleepRecord, endReasonValues,  "end_reason == " + Integer.toString(ZeoContract.SleepRecord.END_REASON_ACTIVE), null);

                    mUriSleepRecord = tempResult;
                    
                } else {
                    Log.w(TAG, "Had case where existing sleep record uri equals inserted uri.");
                }
            } else {
                // An update of a matched record clears the dismissed flag when any row changed.
                int updatedRows = contentResolver.update(uriSleepRecord, values, null, null);
                if (updatedRows > 0) {
                    Log.v(TAG, "Updated sleep data.");
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean("user_dismissed_failure_notification", false);
                    editor.commit();
                } else {
                    Log.w(TAG, "Error while attempting update sleep record. uri: " + uriSleepRecord + " values: " + values);
                }
            }
        }

        // Ask the sync service to upload the record while the headband is idle.
        if (algorithmStatus == ZeoContract.Headband.ALGO_MODE_IDLE || algorithmStatus == ZeoContract.Headband.ALGO_MODE_TENTATIVE_IDLE) {            
            Log.d(TAG, "Attempt to upload record during headband idle/tentative idle");            
            // An upload is requested only when the stored mode is idle or tentatively idle, and
            // only after the record has been stored.
            Intent intent = new Intent(mContext, SyncService.class);
            intent.setAction("com.melmevo.android.data.action_sync_upload");
            mContext.startService(intent);
        }
    }

    /**
     * Handles a StateReportMessage from the headband.
     * 
     * @param stateMessage
     */
    private void handleMessageStateReport(StateReportMessage stateMessage) {
        // The first state report after construction, connect or disconnect requests the current
        // recording and starts the notification service with this headband's address.
        if (!mHasReceivedState) {
            // we request current recording which will update sleep record
            sendCommand(CommandRequestMessage.ZEO_COMMAND_SLEEP_SEND);
            mHasReceivedState = true;
            
            Intent notificationIntent = new Intent(mContext, ZeoNotificationService.class);
            notificationIntent.putExtra("headband_address", getAddress());
            mContext.startService(notificationIntent);            

        }
        
        ContentResolver contentResolver = mContext.getContentResolver();

        // The report's own columns plus the address are written to the row, algorithm_mode among
        // them.
        ContentValues values = stateMessage.toContentValues();
        values.put("bluetooth_address", mDevice.getAddress());

        contentResolver.update(mUriHeadband, values, null, null);

        // The idle algorithm mode closes the tracked record if it is still at end_reason 1.
        // mUriSleepRecord is set only by inserts made through this object, so other records are
        // not touched here.
        if (mUriSleepRecord != null) {
            short algorithmMode = values.getAsShort("algorithm_mode");
            if (algorithmMode == ZeoContract.Headband.ALGO_MODE_IDLE) {
                ContentValues endReasonValues = new ContentValues(1);
                endReasonValues.put("end_reason", ZeoContract.SleepRecord.END_REASON_COMPLETE);
                contentResolver.update(mUriSleepRecord, endReasonValues,  "end_reason == " + Integer.toString(ZeoContract.SleepRecord.END_REASON_ACTIVE), null);
            }
        }
        
    }
    
    /**
     * Handles a WakeupNotifyMessage from the headband.
     * 
     * @param message
     */
    private void handleWakeupNotifyMessage(WakeupNotifyMessage message) {
        // Find an early alarm where smart wake is enabled.
        Cursor c = mContext.getContentResolver().query(Alarm.CONTENT_URI_EARLIEST_SMART_WAKE, null, null, null, null);
        
        // Without a smart wake alarm the notice is dropped; the cursor is closed on both paths.
        if (!c.moveToFirst()) {
            Log.w(TAG, "Unable to find an early alarm with smart wake enabled.");
            c.close();
            return;
        }
        
        // The alarm is built from the first row before the cursor is closed.
        Alarm alarm = new Alarm(c);
        c.close();

        // Found valid alarm with smart wake enable - so broadcast it.
        Intent broadcast = new Intent("com.melmevo.android.alarm.action.ALARM_EARLY_WAKE");
        broadcast.putExtra("intent.extra.alarm", alarm);
        // The wake reason is widened to int for the extra.
        broadcast.putExtra("early_wake_reason", (int) message.mWakeupReason);        
        
        mContext.sendBroadcast(broadcast);
    }


    /**
     * Determines if headband thinks a time sync is needed or not.
     * 
     * @return True if a clock offset or a time sync is needed.
     */
    private boolean needsTimeSync() {
        boolean result = false;
        Cursor c = mContext.getContentResolver().query(mUriHeadband,
                new String[] {
                        "need_clock_offset",
                        "need_time_sync" },
                null, null, null);
        // Columns are read by index in projection order: 0 is need_clock_offset, 1 is
        // need_time_sync. A missing row counts as no sync needed.
        if (c.moveToFirst()) {
            boolean needClockOffset = c.getInt(0) != 0;
            boolean needTimeSync = c.getInt(1) != 0;
            result = (needClockOffset || needTimeSync);
        }
        c.close();
        return result;
    }

    /**
     * Sends a simple command request with only a type value and no other value to the headband.
     * @param messageType Type value of message.
     */
    private boolean sendCommandRequestMessage(short messageType) {
        // Same build path as sendCommand, but returns true once send was called, so callers can
        // act on it.
        boolean result = false;
        try {
            ZeoMessage resetMessage = new ZeoMessage(new CommandRequestMessage(messageType));
            
            try {
                resetMessage.finalizeMessage();
            } catch (IOException e) {
                Log.w(TAG, "Failure to finalize command request message.");
                return result;
            }
            
            send(resetMessage);
            result = true;
        } catch (ZeoMessageException e) {
            Log.w(TAG, "Failure to build command request message.");
        }
        return result;
    }

    /**
     * Sends a NullMessage that is used to request query responses. The first of such message
     * requests query responses from the assigned bluetooth address.
     */
    private boolean sendStartingMessageRequest() {
        // Returns true once the null message was handed to send; the connected path uses it when
        // the row has no serial.
        boolean result = false;
        try {
            ZeoMessage nullMessage = new ZeoMessage(new NullMessage());
            
            try {
                nullMessage.finalizeMessage();
            } catch (IOException e) {
                Log.w(TAG, "Failure to finalize command request message.");
                return result;
            }
            
            send(nullMessage);
            result = true;
        } catch (ZeoMessageException e) {
            Log.w(TAG, "Failure to build command request message.");
        }
        return result;
    }
    
 
    /**
     * @param connected True on connect or false on disconnect.
     */
    private void updateHeadbandConnectedStatus(boolean connected) {
        // Guards both fields before any provider access, and ends the method with no broadcast or
        // upload if either is missing.
        if (mContext == null) {
            Log.e(TAG, "No context available to update headband connected status");
            return;
        } else if (mUriHeadband == null) {
            Log.w(TAG, "Cannot update headband status when URI to headband does not exist.");
            return;
        }
        // connected is always written; the connected branch adds the connect time and current
        // name, the other branch the disconnect time.
        ContentValues values = new ContentValues(2);
        values.put("connected", connected);
        
        
        long currentTime = System.currentTimeMillis();
        
        if (connected) {
            values.put("last_connected_timestamp", currentTime);
            values.put("bluetooth_friendly_name", getName());
        } else {
            values.put("last_disconneted_timestamp", currentTime);
        }
        
        
        ContentResolver resolver = mContext.getContentResolver();
        // A zero update count is logged; the rest of the method runs regardless.
        if (resolver.update(mUriHeadband, values, null, null) == 0) {
            Log.w(TAG, "Failure to update headband status to disconnected.");
        }
        
        // Every disconnected status write closes the open records of this headband as
        // disconnected, the same end reason used after a headband start-up.
        if (!connected) {
            Log.v(TAG, "Update sleep record end reason with disconnected because headband is not connected.");        
            ContentValues sleepRecordValues = new ContentValues(1);
            sleepRecordValues.put("end_reason", ZeoContract.SleepRecord.END_REASON_DISCONNECTED);
            int rowsUpdated = resolver.update(ZeoContract.SleepRecord.CONTENT_URI, sleepRecordValues, "end_reason=? AND headband_id=?" , new String[] { Integer.toString(ZeoContract.SleepRecord.END_REASON_ACTIVE), Long.toString(ContentUris.parseId(mUriHeadband)) });
            if (rowsUpdated > 0) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("user_dismissed_failure_notification", false);
                editor.commit();
            }

            this.broadcastAction("com.melmevo.android.headband.action.HEADBAND_DISCONNECTED");
        }
        
        if (connected) {
            
            // A row without a serial gets a device info request over the new connection.
            Cursor c = resolver.query(mUriHeadband, new String[] {"serial"}, null, null, null);
            if (c.moveToFirst()) {
                String serial = c.getString(0);                
                if (serial == null) {
                    Log.v(TAG, "Found headband without serial number; querying for device info.");
                    sendStartingMessageRequest();
                }
            }
            c.close();
            
            EnhancedCursor cur = new EnhancedCursor(resolver.query(Alarm.CONTENT_URI_EARLIEST_SMART_WAKE, null, null, null, null));
            if (cur.moveToFirst()) {
                Alarm alarm = new Alarm(cur);
                if (alarm != null) {
                    // Sending starts one hour before the window opens. Example: an alarm at 07:00
                    // with a 30 min window gives windowSendStart 05:30, so a connect at 05:45
                    // sends the window and one at 23:00 the evening before clears it.
                    long windowSendStart = alarm.getTimestamp() - (alarm.getWakeWindow() * 60 * 1000) - (60 * 60 * 1000);
                    if (currentTime >= windowSendStart) {
                        // send wake window details
                        sendWakeWindow(alarm);                    
                    } else {        
                        // clear any wake windows on the headband.
                        clearWakeWindow();
                    }
                }
            }
            cur.close();
            // The connected broadcast goes out after the serial and wake window work.
            this.broadcastAction("com.melmevo.android.headband.action.HEADBAND_CONNECTED");
        }
        
        // Each call that gets past the guards, connected or not and from the constructors too,
        // starts a state upload thread tagged with the connect reason.
        new Thread() {
            @Override public void run() {
                uploadHeadbandState(UPLOAD_HEADBAND_STATE_REASON_HEADBAND_CONNECT);
            }
        }.start();
    }

    /**
     * Updates the given offset in the headband record.
     * 
     * @param offset
     */
    private void updateClockOffset(long offset) {
        Log.v(TAG, "Updating clock offset to: " + offset);
        ContentValues values = new ContentValues(2);
        // Setting the offset also clears need_clock_offset, which needsTimeSync reads.
        values.put("clock_offset", offset);
        values.put("need_clock_offset", false);
        mContext.getContentResolver().update(mUriHeadband, values, null, null);
    }

    private void updateTimeSyncNeeded(boolean needTimeSync) {
        ContentValues values = new ContentValues(1);
        // Set true on a headband start and false when TimeSync finds the clock within tolerance.
        values.put("need_time_sync", needTimeSync);
        mContext.getContentResolver().update(mUriHeadband, values, null, null);
    }
    
    private void uploadHeadbandState(int reason) {
        
        Log.v(TAG, "Attempting to upload headband state to service.example");        
        
        // Nothing is sent without stored account credentials.
        if (!SyncService.hasCredentials(mContext)) {
            Log.i(TAG, "Not uploading headband state when user not logged into service.example");
            return;
        }        
        
        // Reads the whole headband row; the cursor is closed before the network call.
        EnhancedCursor headbandCursor = new EnhancedCursor(mContext.getContentResolver().query(mUriHeadband, null, null, null, null));        
        if (headbandCursor.moveToFirst() == false) {
            Log.e(TAG, "Asked to upload headband details when no headband known.");
            headbandCursor.close();
            return;
        }
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("facility", "headband_details"));
        
        StringBuilder stringBuilder = new StringBuilder();

        // The payload is one string of key:value; pairs, each value read from the column beside
        // it, starting with the reason code, e.g. uhsr:2; for a connect.
        stringBuilder.append("uhsr:").append(reason).append(";");
        
        stringBuilder.append("af:").append(headbandCursor.getInt("active_forced")).append(";");                    
        stringBuilder.append("am:").append(headbandCursor.getInt("algorithm_mode")).append(";");
        // Colons become hyphens, e.g. 00:11:22:33:44:55 becomes 00-11-22-33-44-55; a null address
        // appends the text null.
        String address = headbandCursor.getString("bluetooth_address");
        if (address != null) {
            address = address.replace(":", "-");            
        }
        stringBuilder.append("bt:").append(address).append(";");
        stringBuilder.append("bfn:").append(headbandCursor.getString("bluetooth_friendly_name")).append(";");
        stringBuilder.append("bl:").append(headbandCursor.getInt("bluetooth_locked")).append(";");
        stringBuilder.append("b:").append(headbandCursor.getInt("bonded")).append(";");
        stringBuilder.append("clo:").append(headbandCursor.getLong("clock_offset")).append(";");
        stringBuilder.append("c:").append(headbandCursor.getInt("connected")).append(";");
        stringBuilder.append("dm:").append(headbandCursor.getInt("demo_mode")).append(";");
        stringBuilder.append("d:").append(headbandCursor.getInt("docked")).append(";");
        stringBuilder.append("fcu:").append(headbandCursor.getInt("flash_calibration_updates")).append(";");
        stringBuilder.append("fsdu:").append(headbandCursor.getInt("flash_saved_data_updates")).append(";");
        stringBuilder.append("fsbu:").append(headbandCursor.getInt("flash_sleep_backup_updates")).append(";");
        stringBuilder.append("hv:").append(headbandCursor.getString("hardware_version")).append(";");
        stringBuilder.append("lar:").append(headbandCursor.getInt("last_alarm_reason")).append(";");
        stringBuilder.append("lbdt:").append(headbandCursor.getLong("last_battery_died_timestamp")).append(";");
        stringBuilder.append("lbt:").append(headbandCursor.getLong("last_bond_timestamp")).append(";");
        stringBuilder.append("lct:").append(headbandCursor.getLong("last_connected_timestamp")).append(";");
        stringBuilder.append("ldt:").append(headbandCursor.getLong("last_disconneted_timestamp")).append(";");
        stringBuilder.append("lot:").append(headbandCursor.getLong("last_docked_timestamp")).append(";");
        stringBuilder.append("lfrt:").append(headbandCursor.getLong("last_factory_reset_timestamp")).append(";");
        stringBuilder.append("loht:").append(headbandCursor.getLong("last_offhead_timestamp")).append(";");
        stringBuilder.append("lnht:").append(headbandCursor.getLong("last_onhead_timestamp")).append(";");
        stringBuilder.append("lsurt:").append(headbandCursor.getLong("last_sensor_use_reset")).append(";");
        stringBuilder.append("lut:").append(headbandCursor.getLong("last_unbond_timestamp")).append(";");
        stringBuilder.append("ludt:").append(headbandCursor.getLong("last_undocked_timestamp")).append(";");

        String model = headbandCursor.getString("model");
        if (model != null) {
            model = model.trim();
        }
        stringBuilder.append("m:").append(model).append(";");
        stringBuilder.append("nh:").append(headbandCursor.getInt("on_head")).append(";");
        stringBuilder.append("nco:").append(headbandCursor.getInt("need_clock_offset")).append(";");
        stringBuilder.append("nts:").append(headbandCursor.getInt("need_time_sync")).append(";");
        stringBuilder.append("rp:").append(headbandCursor.getInt("requires_pin")).append(";");
        stringBuilder.append("su:").append(headbandCursor.getInt("sensor_used")).append(";");
        stringBuilder.append("sn:").append(headbandCursor.getString("serial")).append(";");
        stringBuilder.append("sv:").append(headbandCursor.getString("software_version")).append(";");
        stringBuilder.append("v:").append(headbandCursor.getInt("voltage")).append(";");
        stringBuilder.append("vs:").append(headbandCursor.getInt("voltage_status")).append(";");
        stringBuilder.append("wc:").append(headbandCursor.getInt("was_charged")).append(";");

        headbandCursor.close();
        
        Log.i(TAG, "Headband status GET request to send: " + stringBuilder.toString());
        nameValuePairs.add(new BasicNameValuePair("message", stringBuilder.toString()));
        
        String serverURL = "http://service.example/debugMessage.cfm";
        // Both pairs are URL-encoded as UTF-8 into the query string of a GET request.
        String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
        serverURL = serverURL + "?" + paramString;
        HttpGet httpget = new HttpGet(serverURL);
        
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            // consumeContent reads out the response body so the client can release the connection;
            // the body itself is ignored, and failures are only logged.
            entity.consumeContent();
            Log.i(TAG, "Successfully uploading started message");
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Protocol exception while attempting to upload headband state.", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException while attempting to upload headband state.", e);
        }
        
    }
    
    private void uploadStartingMessage (HBStartingMessage message) {
        // Unlike uploadHeadbandState, no credentials check comes before this request.
        HttpClient httpclient = new DefaultHttpClient();
        String serverURL = "http://service.example/debugMessage.cfm";
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("facility", "headband"));
        
        StringBuilder stringBuilder = new StringBuilder();
        
        // The 48-bit mask drops sign-extended high bits before hex formatting, and leading zeros
        // are not padded: 0x00A1B2C3D4E5 appears as a1b2c3d4e5.
        stringBuilder.append("bt:").append( Long.toHexString(0xFFFFFFFFFFFFL & message.mHeadbandAddress)).append(";");
        stringBuilder.append("fw:").append(message.mDeviceInfo.getSoftwareVersion()).append(";");
        stringBuilder.append("hw:").append(message.mDeviceInfo.getHardwareVersion()).append(";");
        stringBuilder.append("mn:").append(message.mDeviceInfo.mModel.trim()).append(";");
        stringBuilder.append("sn:").append(message.mDeviceInfo.mSerialId.trim()).append(";");
        // The trimmed assert function name; an empty one is sent as (none).
        String assertF = message.mLastAssertFunction.trim();
        if(assertF.equals("")){
        	assertF = "(none)";
        }
        stringBuilder.append("af:").append(assertF).append(";");
        stringBuilder.append("al:").append(message.mLastAssertLine).append(";");
        stringBuilder.append("rc:").append(message.mResetCause).append(";");
        stringBuilder.append("rn:").append(message.mResetCount).append(";");
        // The division is on longs, so whole seconds are formatted, e.g. 1,300,000,123,456 ms
        // becomes 1300000123.
        stringBuilder.append("ts:").append(new DecimalFormat("#.###").format(System.currentTimeMillis()/1000)).append(";");
        
        Log.i(TAG, stringBuilder.toString());
        
        nameValuePairs.add(new BasicNameValuePair("message", stringBuilder.toString()));
        String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
        serverURL = serverURL + "?" + paramString;
        HttpGet httpget = new HttpGet(serverURL);
        
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            entity.consumeContent();
            Log.i(TAG, "Successfully uploading started message");
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Failed to upload starting message", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to upload starting message", e);
        }
    }
    
    private static int findAlgorithmStatus(ContentResolver contentResolver, Uri uriHeadband) {
        // Returns the undefined mode when the URI is null or the row is missing; otherwise returns
        // the stored algorithm_mode.
        int algorithmStatus = ZeoContract.Headband.ALGO_MODE_UNDEFINED;

        if (uriHeadband != null) {
            Cursor cursorStatus = contentResolver.query(uriHeadband,
                    new String[] {
                        "algorithm_mode"
                    }, null, null, null);

            // The cursor is closed on both branches; the status stays undefined when no row is
            // returned.
            if (cursorStatus.moveToFirst()) {
                algorithmStatus = cursorStatus.getInt(0);
                cursorStatus.close();
            } else {
                cursorStatus.close();
            }
        }
        return algorithmStatus;
    }

    private static void updateFactoryReset(Context context, Uri uriHeadband) {
        
        // Static so it works with any context and row; a null row is logged and ignored.
        if (uriHeadband == null) {
            Log.w(TAG, "Cannot update headband factory reset without valid headband.");            
            return;
        }
        
        ContentValues headbandValues = new ContentValues(1);
        headbandValues.put("last_factory_reset_timestamp", System.currentTimeMillis());
        context.getContentResolver().update(uriHeadband, headbandValues, null, null);
    }

    /**
     * Class that manages the time sync process of the headband.
     */
    private class TimeSync {
        
        /**
         * Set by doTimeSync from its force argument.
         */
        boolean mForceSync = false;
        
        /**
         * The cycle is query, wait for report, send correction, back to query, until the clock is
         * within tolerance or the algorithm state blocks correction; INVALID is the initial and
         * fallback state.
         */
        public static final int STATE_INVALID = 0;
        public static final int STATE_SEND_QUERY = 1;
        public static final int STATE_RECEIVE_REPORT = 2;
        public static final int STATE_SEND_REPORT = 3;
        public static final int STATE_DONE = 4;
        /**
         * Milliseconds of difference between headband time and receive time accepted as synced;
         * 1,500 passes, 2,000 does not.
         */
        private static final long CLOCK_OFFSET_TOLERENCE = 2000;

        public TimeSync() {
            super();
        }

        /**
         * Times for one round: mSendTime from the finalized query, mHeadbandTime from the report,
         * mReceiveTime from when the report arrived.
         */
        private int mState = STATE_INVALID;
        private long mReceiveTime;
        private long mSendTime;
        private long mHeadbandTime;

        /**
         * Returns true if the object is currently in the syncing process.
         * @return
         */
        public boolean isSyncing() {
            // Both INVALID and DONE count as not syncing, so a report arriving then only updates
            // the clock offset.
            return mState != STATE_DONE && mState != STATE_INVALID;
        }
        
        /**
         * Notifies the time sync object that a time report message has been received.
         * @param timeReport
         */
        public void receivedMessage(TimeReportMessage timeReport) {
            // Reports arriving outside the wait state change nothing apart from a warning.
            if (mState == STATE_RECEIVE_REPORT) {
                mReceiveTime = System.currentTimeMillis();
                mHeadbandTime = timeReport.mCurrentTime;
                mState = nextState(mState);
            } else {
                Log.w(TAG, "Asked to process received message while not in state receive report.");
            }
        }

        /**
         * Sets the state to send query and as such, begins the time syncing process.
         */
        public void reset() {
            // Times from an earlier round stay until the next round overwrites them.
            mState = STATE_SEND_QUERY;
        }
        
        /**
         * Updates the time sync process with a potential message. Depending upon the state
         * of the object, a zeo message may be returned.
         * @return Possible message to send depending upon the current state of the object.
         */
        public ZeoMessage update() {
            
            ZeoMessage result = null;
            
            // Each call returns at most one message and always advances the state through
            // nextState, even after a build failure. nextState on RECEIVE_REPORT judges the clock
            // from mHeadbandTime and mReceiveTime, so calling update in that state would use
            // whatever values the previous round left.
            switch (mState) {
                case STATE_SEND_QUERY: {
                    TimeQueryMessage queryMessage = null;
                    try {
                        result = new ZeoMessage(queryMessage = new TimeQueryMessage());
                    } catch (ZeoMessageException e) {
                        Log.w(TAG, "Could not construct time query message.", e);
                        result = null;
                        break;
                    }
                    try {
                        result.finalizeMessage();
                        // Now update the send time from the query message.
                        queryMessage = (TimeQueryMessage) result.getContents();
                        // The send time is taken from the query as finalized.
                        mSendTime = queryMessage.mCurrentTime;                        
                    } catch (IOException e) {
                        Log.w(TAG, "Failure to finalize time query. Abort send.", e);
                        result = null;
                    }
                    break;
                }                    
                case STATE_RECEIVE_REPORT: {
                    result = null;
                    // There is effectively a no-op here. When messages are
                    // received, the call back is invoked to record the receive
                    // time. However that happens when a message has been
                    // received and it is compared at that time receiving the
                    // message.
                    break;
                }                    
                case STATE_SEND_REPORT: {
                    Log.d(TAG,"Headband time: " + mHeadbandTime + ", Receive time: " + mReceiveTime + ", Send time: " + mSendTime);

                    // Example: a send time of 10,000 and headband time of 7,000 give a correction
                    // of 3,000 with neg false; a headband time of 12,000 gives 2,000 with neg
                    // true.
                    long deltaSendHeadband = mSendTime - mHeadbandTime;
                    boolean neg = deltaSendHeadband < 0;

                    try {
                        result = new ZeoMessage(new TimeReportMessage(
                                Math.abs(deltaSendHeadband), neg));                        
                    } catch (ZeoMessageException e) {
                        Log.w(TAG, "Could not construct time report message.", e);
                        result = null;
                        break;
                    }                    
                    try {                        
                        result.finalizeMessage();
                    } catch (IOException e) {
                        Log.w(TAG, "Failure to finalize time report message.", e);
                        result =  null;
                        break;
                    }
                    break;
                }
                case STATE_DONE:
                    // Do nothing.
                    break;
            }

            mState = nextState(mState);            
            return result;            
        }

        /**
         * Only the wait-state transition does real work: it decides between finishing and
         * correcting from the stored algorithm_mode and the round's times.
         */
        private int nextState(int currentState) {
            int result = STATE_INVALID;
            switch (currentState) {
                case STATE_SEND_QUERY:
                    result = STATE_RECEIVE_REPORT;
                    break;
                case STATE_RECEIVE_REPORT:
                    Log.d(TAG,"Headband time: " + mHeadbandTime + ", Receive time: " + mReceiveTime + ", Send time: " + mSendTime);
                    
                    int headbandStatus = findAlgorithmStatus(mContext.getContentResolver(), mUriHeadband);
                    // A headband clock at or after EARLIEST_DATE is left alone while the algorithm
                    // is active or tentatively idle, and need_time_sync keeps its value. A clock
                    // before the cutoff is corrected whatever the status.
                    if (mHeadbandTime >= EARLIEST_DATE && (headbandStatus == ZeoContract.Headband.ALGO_MODE_ACTIVE || headbandStatus == ZeoContract.Headband.ALGO_MODE_TENTATIVE_IDLE)) {
                        Log.d(TAG, "Not updating clock due to algo status: " + headbandStatus);
                        
                        result = STATE_DONE;
                        
                        break;                    
                    }

                    
                    Log.d(TAG, "Going to actually sync headband. mHeadbandTime = " + mHeadbandTime + " algoStatus = " + headbandStatus);
                    // Stop once the headband clock is within tolerance of the receive time.
                    if (Math.abs(mHeadbandTime - mReceiveTime) < CLOCK_OFFSET_TOLERENCE) {
                        Log.v(TAG, "Headband clock now within tolerence. Stopping sync.");                        
                        updateTimeSyncNeeded(false);
                        result = STATE_DONE;
                        break;
                    }
                    Log.v(TAG, "Need to send report to sync.");
                    
                    result = STATE_SEND_REPORT;
                    break;
                case STATE_SEND_REPORT:
                    // After a correction a new query measures the clock again.
                    result = STATE_SEND_QUERY;
                    break;
                case STATE_DONE:
                    result = STATE_DONE;
                    break;
                // INVALID and unknown states stay INVALID, so update does nothing until reset is
                // called.
                default:
                    result = STATE_INVALID;
            }
            return result;
        }
    }
}
