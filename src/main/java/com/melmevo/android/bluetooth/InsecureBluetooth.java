package com.melmevo.android.bluetooth;

import java.io.IOException;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

/**
 * RFCOMM sockets without authentication (no pairing dialog), handed on to the platform's insecure
 * calls. The platform's insecure links are encrypted wherever the link allows it, whatever
 * {@code encrypt} asks for.
 */
public final class InsecureBluetooth {

    private InsecureBluetooth() {
    }

    /** An unconnected client socket to the service record {@code uuid} on the device. */
    public static BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid,
            boolean encrypt) throws IOException {
        try {
            return device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (SecurityException e) {
            throw new IOException("No permission for an insecure RFCOMM socket", e);
        }
    }

    /** A listening server socket registered under the service record (name, uuid). */
    public static BluetoothServerSocket listenUsingRfcommWithServiceRecord(BluetoothAdapter adapter, String name,
            UUID uuid, boolean encrypt) throws IOException {
        try {
            return adapter.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        } catch (SecurityException e) {
            throw new IOException("No permission for an insecure RFCOMM server socket", e);
        }
    }
}
