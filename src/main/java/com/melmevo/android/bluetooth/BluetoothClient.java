package com.melmevo.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.melmevo.android.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothClient {

	private static final String TAG = BluetoothClient.class.getSimpleName();

	private static final int READ_BUFFER_NBYTES = 4096;

	/**
	 * The RFCOMM channel that can be tried as a fallback if connecting by UUID
	 * does not work.
	 */
	private static final int RFCOMM_FALLBACK_CHANNEL = 2;

	private static final int COMM_FAILURE_LIMIT = 5;

	private BluetoothSocket mSocket;

	private InputStream mIn;
	private OutputStream mOut;

	private BluetoothClient.OnReceiveListener mReceiveListener;

	protected int mCommFailures;

	private PowerManager.WakeLock mWakeLock;

	private InputThread mInputThread;

	private HandlerThread mOutputThread;
	
	private Handler mOutputHandler;
	
	private final AtomicBoolean mConnected;
	private final AtomicBoolean mThreadsStarted;

	protected final BluetoothDevice mDevice;

	private final AtomicBoolean mReceiving;

	private Looper mOutputLooper;

	/**
	 * Build unconnected client.
	 */
	protected BluetoothClient(BluetoothDevice device, Context context) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Zeo Bluetooth Client");
		mWakeLock.setReferenceCounted(true);

		mCommFailures = 0;
		mConnected = new AtomicBoolean(false);
		mReceiving = new AtomicBoolean(false);
		mThreadsStarted = new AtomicBoolean(false);

		mDevice = device;
	}

	/**
	 * Build a client around an already connected socket, opening its streams
	 * and starting the input and output threads.
	 * 
	 * @param socket
	 */
	protected BluetoothClient(BluetoothSocket socket, Context context) {
		this(socket.getRemoteDevice(), context);
		setSocket(socket);
	}

	protected BluetoothClient(String macAddress, Context context) {
		this(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress),
				context);
	}

	public synchronized boolean connect(final UUID serviceUuid) {
		Log.v(TAG, "Trying to connect to bluetooth device " + mDevice.getName());

		if (mConnected.get()) {
			Log.i(TAG, "Attempt to open connection that was already established.");
			return true;
		}

		if (!isBluetoothAvailable()) {
			return false;
		}

		BluetoothSocket socket = connectInsecureSocket(serviceUuid, true);
		if (socket != null) {
			return setSocket(socket);
		}

		socket = connectInsecureSocket(serviceUuid, false);
		if (socket != null) {
			return setSocket(socket);
		}

		socket = connectSocket(BluetoothClient.RFCOMM_FALLBACK_CHANNEL, false);
		if (socket != null) {
			return setSocket(socket);
		}

		socket = connectSocket(serviceUuid);
		if (socket != null) {
			return setSocket(socket);
		}

		socket = connectSocket(BluetoothClient.RFCOMM_FALLBACK_CHANNEL, true);
		if (socket != null) {
			return setSocket(socket);
		}

		Log.d(TAG, "Failure to create socket by any means for " + mDevice.getName());
		mCommFailures++;
		return setSocket(socket);
	}

	/**
	 * Will ignore non-fatal errors as long as most shutdown successful. The
	 * thread will also stop.
	 * 
	 * @return true if there were no fatal problems with method invocation
	 */
	public synchronized boolean disconnect() {
		boolean success = true;

		if (!mConnected.get()) {
			return success;
		}

		try {
			mIn.close();
			mIn = null;
		} catch (IOException e) {
			Log.w(TAG, "Cannot close input streams for client: "
					+ mDevice.getAddress(), e);
			success = false;
		}

		try {
			mOut.close();
			mOut = null;
		} catch (IOException e) {
			Log.w(TAG, "Cannot close output stream for client: "
					+ mDevice.getAddress(), e);
			success = false;
		}

		try {
			mSocket.close();
			mSocket = null;
		} catch (IOException e) {
			Log.e(TAG, "Cannot close socket for client: "
					+ mDevice.getAddress(), e);
			success = false;
		}

		stopThreads();
		mConnected.set(false);
		return success;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof BluetoothClient) {
			BluetoothClient client = (BluetoothClient) o;
			return mDevice.equals(client.mDevice);
		}
		return false;
	}

	public void flush() {
		if (mOut == null) {
			Log.w(TAG, "Attempt to flush output stream that was not available.");
			return;
		}

		try {
			mOut.flush();
		} catch (IOException e) {
			Log.w(TAG, "Unable to flush bluetooth client output.", e);
		}
	}

	public String getAddress() {
		return mDevice.getAddress();
	}

	public String getName() {
		return mDevice.getName();
	}

	@Override
	public int hashCode() {
		return 155 + mDevice.hashCode();
	}

	public boolean hasConnectFailure() {
		return mCommFailures >= COMM_FAILURE_LIMIT;
	}

	public boolean isConnected() {
		return mConnected.get();
	}

	/**
	 * Set the callback object to be called when a transmission is received
	 * from this client headband. Overrides previous receive callback objects.
	 * 
	 * @param receiveCallback
	 *            callback; if null then received data is ignored
	 */
	public void registerReceiveCallback(OnReceiveListener receiveCallback) {
		mReceiveListener = receiveCallback;
	}

	/*
	 * Hands the data to the output handler for writing.
	 */
	public synchronized void send(byte[] bytes) {
		if (mOutputHandler == null) {
			Log.w(TAG, "Attempt to send data to disconnected client.");
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putByteArray(OutputHandler.MESSAGE_CONTENTS, bytes);
		Message message = new Message();
		message.setData(bundle);
		mOutputHandler.sendMessage(message);
	}

	public synchronized boolean setSocket(BluetoothSocket socket) {
		boolean passed = false;
		disconnect();

		if (socket != null) {
			mSocket = socket;

			if (!openInputOutputStreams()) {
				Log.e(TAG, "Failure to open input/output streams for: "
						+ mDevice.getAddress());
				try {
					socket.close();
				} catch (IOException e) {
					Log.e(TAG, "Failure to close socket after input/output stream open failed.",
							e);
				}
			} else {
				mConnected.set(true);
				mCommFailures = 0;
				Log.v(TAG, "Successfully connected... starting thread.");
				startThreads();
				passed = true;
			}
		}

		return passed;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "[device=" + mDevice + "]";
	}

	protected boolean isBluetoothAvailable() {
		boolean available = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter == null) {
			Log.e(TAG, "Failure to get bluetooth adapter needed to connect.");
		} else {
			if (!adapter.isEnabled()) {
				Log.e(TAG, "Bluetooth adapter was not enabled, cannot connect.");
			} else {
				available = true;
			}
		}

		return available;
	}

	/**
	 * Connects to the given RFCOMM channel through a hidden
	 * BluetoothDevice method looked up by reflection.
	 */
	private synchronized BluetoothSocket connectSocket(int channel, boolean secure) {
		final String methodName;
		if (secure) {
			methodName = "createRfcommSocket";
		} else {
			methodName = "createInsecureRfcommSocket";
		}

		Log.v(TAG, "Using connect socket to rfcomm channel: " + channel + " with " + methodName);
		Method method = null;
		try {
			method = mDevice.getClass().getMethod(methodName, int.class);
		} catch (NoSuchMethodException e) {
			Log.v(TAG, "Failure to find hidden RFCOMM channel connect method " + methodName, e);
			return null;
		}

		BluetoothSocket generatedSocket;
		try {
			generatedSocket = (BluetoothSocket) method.invoke(mDevice, channel);
		} catch (IllegalAccessException e) {
			Log.v(TAG, "Illegal access to " + methodName);
			return null;
		} catch (IllegalArgumentException e) {
			Log.v(TAG, "Illegal argument exception to " + methodName, e);
			return null;
		} catch (InvocationTargetException e) {
			Log.v(TAG, "Invocation target exception.");
			return null;
		}

		Log.v(TAG, "Trying to connect to RFCOMM channel socket : " + mDevice.getName());
		try {
			generatedSocket.connect();
		} catch (IOException e) {
			Log.w(TAG, "Failure to connect socket to device: " + mDevice.getAddress(), e);
			closeUnconnected(generatedSocket);
			return null;
		}

		Log.v(TAG, "Successfully connected to RFCOMM channel socket : " + mDevice.getName() + " with " + methodName);
		return generatedSocket;
	}

	/**
	 * Connects an insecure RFCOMM socket to the UUID, either through the
	 * BluetoothDevice method found by reflection or through InsecureBluetooth.
	 */
	private synchronized BluetoothSocket connectInsecureSocket(UUID uuid, boolean useOfficialMethod) {
		BluetoothSocket socket = null;

		if (useOfficialMethod) {
			Log.v(TAG, "Using official insecure rfcomm socket connection to uuid.");
			Method method = null;
			try {
				method = mDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
			} catch (NoSuchMethodException e) {
				Log.v(TAG, "Failure to find insecure rfcomm socket to service method.", e);
				return null;
			}

			try {
				socket = (BluetoothSocket) method.invoke(mDevice, uuid);
			} catch (IllegalAccessException e) {
				Log.v(TAG, "Illegal access to createInsecureRfcommSocketToServiceRecord.", e);
				return null;
			} catch (IllegalArgumentException e) {
				Log.v(TAG, "Illegal argument to createInsecureRfcommSocketToServiceRecord.", e);
				return null;
			} catch (InvocationTargetException e) {
				Log.v(TAG, "Invocation target createInsecureRfcommSocketToServiceRecord.", e);
				return null;
			}
		} else {
			Log.v(TAG, "Using unofficial insecure rfcomm socket connection to uuid.");
			try {
				socket = InsecureBluetooth.createRfcommSocketToServiceRecord(mDevice, uuid, true);
			} catch (IOException e) {
				Log.v(TAG, "Failed to create socket using unofficial insecure method.", e);
				return null;
			}
		}

		Log.v(TAG, "Trying to connect to uuid for device: " + mDevice.getName());
		try {
			socket.connect();
		} catch (IOException e) {
			Log.w(TAG, "Failure to connect socket to device: " + mDevice.getAddress(), e);
			closeUnconnected(socket);
			return null;
		}

		Log.v(TAG, "Successfully connected to UUID for device: " + mDevice.getName());
		return socket;
	}

	/**
	 * Connects a standard RFCOMM socket to the UUID.
	 */
	private synchronized BluetoothSocket connectSocket(UUID uuid) {
		Log.v(TAG, "Using normal socket connection to uuid.");

		BluetoothSocket socket = null;
		try {
			socket = mDevice.createRfcommSocketToServiceRecord(uuid);
		} catch (IOException e) {
			Log.e(TAG, "Failure to create bluetooth socket to: " + mDevice.getAddress(), e);
			return null;
		}

		try {
			socket.connect();
		} catch (IOException e) {
			Log.w(TAG,	"Failure to connect socket to device: " + mDevice.getName(), e);
			closeUnconnected(socket);
			return null;
		}

		return socket;
	}

	/** Releases a socket whose connect failed. */
	private static void closeUnconnected(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			Log.v(TAG, "Failure to close the unconnected socket.", e);
		}
	}

	private boolean openInputOutputStreams() {
		InputStream tmpIn;
		OutputStream tmpOut;
		boolean openSuccess = false;

		synchronized (this) {
			if (mSocket == null) {
				Log.w(TAG, "Attempt to open input/output streams without a socket.");
				return openSuccess;
			}

			try {
				tmpIn = mSocket.getInputStream();
				tmpOut = mSocket.getOutputStream();
			} catch (IOException e) {
				Log.w(TAG, "Unable to create client input or output stream.", e);
				return openSuccess;
			}

			synchronized (this) {
				mIn = tmpIn;
				mOut = tmpOut;

				if ((mIn == null) || (mOut == null)) {
					Log.e(TAG, "Stream(s) is/are null");
				}

				openSuccess = true;
			}
		}

		return openSuccess;
	}

	public synchronized void startThreads() {
		if (mThreadsStarted.compareAndSet(false, true)) {
			mInputThread = new InputThread();
			mInputThread.start();

			mOutputThread = new HandlerThread("OutputThread");
			mOutputThread.start();

			mOutputLooper = mOutputThread.getLooper();
			mOutputHandler = new OutputHandler(mOutputLooper);
		} else {
			Log.w(TAG, "Threads have already been started");			
		}
	}

	public synchronized void stopThreads() {
		// mInputThread stops on its own once the connection is closed.

		mOutputThread.quit();
		mThreadsStarted.set(false);
	}

	private class InputThread extends Thread {
		/** The input thread of the connection before, which clears the receiving flag when it ends. */
		private Thread mPrevious = mInputThread;

		@Override
		public void run() {
			mWakeLock.acquire();

			try {
				if (mPrevious != null) {
					mPrevious.join();
				}
			} catch (InterruptedException e) {
				Log.w(TAG, "Interrupted while the previous input thread ended.", e);
			}
			mPrevious = null;

			if (!mReceiving.compareAndSet(false, true)) {
				Log.w(TAG, "Receive method already running for client: " + toString());
				mWakeLock.release();
				return;
			}

			Log.v(TAG, "Input thread started.");

			byte[] contents = new byte[READ_BUFFER_NBYTES];
			ByteBuffer buffer = ByteBuffer.wrap(contents);
			buffer.limit(0);
			int nbytes = 0;

			while (mConnected.get()) {
				/*
				 * The limit of the buffer marks the end of the valid data.
				 * Reading starts at the end of the valid data, and the limit
				 * is then set to reflect the new available data.
				 */
				try {
					synchronized (this) {
						if (mIn == null) {
							break;
						}
						mWakeLock.release();
						try {
							nbytes = mIn.read(contents, buffer.limit(),
									contents.length - buffer.limit());
						} catch (NullPointerException e) {
							Log.w(TAG, "Null pointer exception while reading. Aborting.", e);
							break;
						}
						mWakeLock.acquire();
					}
				} catch (IOException e) {
					mWakeLock.acquire();
					Log.w(TAG, "Failure to read data from client.", e);
					break;
				}

				if (nbytes == -1) {
					Log.w(TAG, "Received -1 return while reading data from client.");
					break;
				}

				/*
				 * nbytes is the number of bytes that were added onto the
				 * previous data.
				 */
				buffer.limit(buffer.limit() + nbytes);

				if (mReceiveListener != null) {
					mReceiveListener.onReceive(buffer);
				} else {
					Log.v(TAG, "Attempt to call receive listener that did not exist.");
				}

				/*
				 * Move the bytes not yet consumed to the beginning of the
				 * buffer, then flip so the limit marks the end of that data
				 * and the next read appends after it.
				 */
				buffer.compact();
				buffer.flip();
			}

			mReceiving.set(false);
			Log.v(TAG, "Input thread stopped.");
			// Only the current connection's thread closes it; an older one leaves a newer one be.
			synchronized (BluetoothClient.this) {
				if (mConnected.get() && mInputThread == this) {
					disconnect();
				}
			}

			mWakeLock.release();
		}
	}

	private class OutputHandler extends Handler {
		public static final String MESSAGE_CONTENTS = "contents";

		public OutputHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			byte[] bytes = message.getData().getByteArray(MESSAGE_CONTENTS);
			if (!mConnected.get()) {
				Log.w(TAG, "Attempt to send bluetooth data when headband was not connected.");
				getLooper().quit();
				return;
			}

			if (mOut == null) {
				Log.w(TAG, "Attempt to send bluetooth data when output stream was not available.");
				 getLooper().quit();
				return;
			}

			try {
				Log.v(TAG, "Sending data over bluetooth");
				mOut.write(bytes);
			} catch (IOException e) {
				Log.e(TAG, "Failed to send bluetooth data.");
				e.printStackTrace();
			}
		}
	}

	public interface OnReceiveListener {
		/**
		 * The callback for receiving data into input buffer.
		 * 
		 * @param bytes
		 *            The buffer holding the data received. Bytes before its
		 *            position after the call are dropped to clear room for
		 *            more data received.
		 * @return The number of bytes consumed, or 0 if no data was used.
		 */
		public int onReceive(ByteBuffer bytes);
	}

}
