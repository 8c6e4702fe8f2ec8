/*
 * Listens for incoming RFCOMM connections under a service name and UUID and passes each accepted
 * socket to a callback. The constructor gets a server socket by trying three ways in turn. run,
 * meant for its own thread, loops on a blocking accept until shutdown is called. shutdown sets a
 * flag and closes the socket, which makes a blocked accept throw and lets run end quietly. Any
 * other accept failure replaces this server with a new one built from the same name, UUID, context
 * and callback, and starts it on a new thread.
 */
package com.melmevo.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.PowerManager;

import com.melmevo.android.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Accepts incoming bluetooth connections on a server socket and hands them to
 * the registered accept callback.
 */
public class BluetoothServer implements Runnable {
	private static final String TAG = BluetoothServer.class.getSimpleName();

    public interface AcceptCallback {
        void onAccept(BluetoothSocket clientSocket);
    }

    /**
     * Reference counted, so each acquire after an accept is matched by the release in run's
     * finally block, keeping the device awake only while the callback runs.
     */
    private PowerManager.WakeLock mWakeLock;

    private final BluetoothServerSocket mSocket;
    /**
     * Set by shutdown; run reads it both to stop looping and to tell a deliberate close from a
     * socket failure.
     */
    private final AtomicBoolean mShutdown;

    private AcceptCallback mAcceptCallback;

    /**
     * Kept so that a failed server can build an identical replacement.
     */
    private UUID mServiceUuid;
    private String mServiceName;

    private Context mContext;

    public BluetoothServer(String serviceName, UUID serviceUuid, Context context) {
    	PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zeo Bluetooth Server");
		mWakeLock.setReferenceCounted(true);

        mContext = context;
        mShutdown = new AtomicBoolean(false);
        Log.d(TAG, "Creating bluetooth server.");

        mServiceName = serviceName;
        mServiceUuid = serviceUuid;

        BluetoothServerSocket tmpSocket = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Tries the reflective insecure listen first, then the InsecureBluetooth helper, then the
        // standard listen; each returns null on failure so the next one is tried.
        tmpSocket = createInsecureSocket(adapter, serviceName, serviceUuid);
        if (tmpSocket == null) {
            tmpSocket = createUnofficialInsecureSocket(adapter, serviceName, serviceUuid);

            if (tmpSocket == null) {
                tmpSocket = createSocket(adapter, serviceName, serviceUuid);
                if (tmpSocket == null) {
                    Log.e(TAG, "Failure to register server socket.");
                }
            }
        }

        mSocket = tmpSocket;
        // With no socket the callback stays null and run returns at once.
        if (mSocket == null) {
            Log.w(TAG, "Aborting callback start as no server socket is functioning.");
        } else {
            // Placeholder that only logs each accepted socket until registerAcceptCallback
            // replaces it.
            mAcceptCallback = new AcceptCallback() {
                public void onAccept(BluetoothSocket clientSocket) {
                    Log.i(TAG, "Dummy accept callback received bluetooth connection from: " + clientSocket);
                }
            };
        }
    }

    /**
     * Replaces any earlier callback; with null, run still accepts connections but hands them to
     * nobody.
     */
    public void registerAcceptCallback(AcceptCallback acceptCallback) {
        mAcceptCallback = acceptCallback;
    }

    public void run() {
        if (mSocket == null) {
            Log.w(TAG, "Cannot start the socket server with a null server socket.");
            return;
        }

        Log.d(TAG, "Starting bluetooth server accept.");
        while (!mShutdown.get()) {
            BluetoothSocket clientSocket = null;
            try {
            	Log.d(TAG, "Attempting to accept a connection.");
                clientSocket = mSocket.accept();
                // Acquired only after accept returns, so the device may sleep while waiting for a
                // connection.
                mWakeLock.acquire();
                Log.d(TAG, "Received bluetooth connection: " + clientSocket);
            } catch (IOException e) {
                Log.d(TAG, "IOException on the bluetooth server socket.", e);
                // If the flag is already set, the exception came from shutdown closing the socket,
                // so no replacement is made.
                if (!mShutdown.get()) {
                    // Closes this socket and sets the flag before the replacement listens on the
                    // same name and UUID, so later shutdown calls on this object do nothing.
                    shutdown();
                    Log.d(TAG, "Restarting with a new BluetoothServer.", e);
                    BluetoothServer server = new BluetoothServer(mServiceName, mServiceUuid, mContext);
                    server.registerAcceptCallback(mAcceptCallback);
                    (new Thread(server)).start();
                }
                // This server's loop ends in both cases; only the replacement, if any, keeps
                // accepting.
                break;
            }

			// The finally releases the wake lock even if the callback throws, keeping acquires and
			// releases balanced.
			try {
				if (mAcceptCallback != null) {
					mAcceptCallback.onAccept(clientSocket);
				}
			} finally {
				mWakeLock.release();
			}
        }

        Log.d(TAG, "Bluetooth server stopped accept thread.");
    }

    public void shutdown() {
        // getAndSet lets only the first call close the socket; later calls do nothing.
        boolean hasShutdown = mShutdown.getAndSet(true);
        if (!hasShutdown) {
            if (mSocket == null) {
                Log.w(TAG, "Attempt to shutdown with null socket.");
            }
            else {
                try {
                    mSocket.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "Failure during close of bluetooth server socket.", e);
                }
            }
        }
    }

    private static BluetoothServerSocket createInsecureSocket(BluetoothAdapter adapter, String
            serviceName, UUID serviceUuid) {
        Log.v(TAG, "Attempting to create insecure server socket.");

        Method method = null;
        BluetoothServerSocket tmpSocket = null;

        try {
            // Looked up by reflection, so a platform lacking this method makes the lookup fail and
            // the method return null.
            method = adapter.getClass().getMethod("listenUsingInsecureRfcommWithServiceRecord",
                    String.class, UUID.class);
        } catch (NoSuchMethodException e) {
            Log.v(TAG, "Failure to find listen using insecure rfcomm socket method.", e);
            return null;
        }

        try {
            // Any invocation failure leaves tmpSocket null, which tells the constructor to try the
            // next way.
            tmpSocket = (BluetoothServerSocket) method.invoke(adapter, serviceName, serviceUuid);
        } catch (IllegalAccessException e) {
            Log.v(TAG, "Illegal access.", e);
        } catch (IllegalArgumentException e) {
            Log.v(TAG, "Illegal argument.", e);
        } catch (InvocationTargetException e) {
            Log.v(TAG, "Invocation target exception.", e);
        }

        return tmpSocket;
    }

    private static BluetoothServerSocket createUnofficialInsecureSocket(BluetoothAdapter adapter,
                                                                 String serviceName, UUID
                                                                 serviceUuid) {
        Log.v(TAG, "Attempting to create unofficial insecure server socket.");

        BluetoothServerSocket tmpServerSocket = null;

        try {
            // An IOException here is logged and reported to the caller only as a null result.
            tmpServerSocket = InsecureBluetooth.listenUsingRfcommWithServiceRecord(adapter,
                    serviceName, serviceUuid, true);
        } catch (IOException e) {
            Log.v(TAG, "Failure to create the socket.", e);
        }

        return tmpServerSocket;
    }

    private static BluetoothServerSocket createSocket(BluetoothAdapter adapter, String serviceName,
                                               UUID serviceUuid) {
        Log.v(TAG, "Attempting to create vanilla server socket.");

        BluetoothServerSocket tmpServerSocket = null;

        try {
            // Last resort; if this also fails the server has no socket and never accepts.
            tmpServerSocket = adapter.listenUsingRfcommWithServiceRecord(serviceName, serviceUuid);
        } catch (IOException e) {
            Log.v(TAG, "Failure to create the socket.", e);
        }

        return tmpServerSocket;
    }
}
