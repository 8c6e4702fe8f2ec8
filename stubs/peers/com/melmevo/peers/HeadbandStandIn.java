/*
 * Stand-in for the sleep headband, a device that can't be had here. It speaks the headband protocol
 * with the app's own message classes over Robolectric's shadow Bluetooth sockets: it identifies itself
 * when asked (HB_STARTING), reports its state, sends the night whose 30 s stages the caller gives,
 * answers time queries with its clock, carries out the commands it is sent, and ends the night.
 * It is driven from the test's thread: pump() reads what the app sent and answers it.
 */
package com.melmevo.peers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.melmevo.android.headband.BaseHypnogram;
import com.melmevo.android.headband.CommandRequestMessage;
import com.melmevo.android.headband.DisplayHypnogram;
import com.melmevo.android.headband.HBStartingMessage;
import com.melmevo.android.headband.HBStateChangeReportMessage;
import com.melmevo.android.headband.MessageContent;
import com.melmevo.android.headband.MessageType;
import com.melmevo.android.headband.ReportSleepMessage;
import com.melmevo.android.headband.SleepDataAccumulators;
import com.melmevo.android.headband.SleepReport;
import com.melmevo.android.headband.StateReportMessage;
import com.melmevo.android.headband.TimeReportMessage;
import com.melmevo.android.headband.ZeoMessage;
import com.melmevo.zeo.utility.EnhancedByteBuffer;

public class HeadbandStandIn {

    public final BluetoothDevice device;
    public final String serial;
    public String name;
    public long softwareVersion = 0x00003D;
    public int algorithmMode;
    public boolean onHead;
    public boolean docked;
    public Boolean led;
    /** How far the headband's clock is ahead of the phone's, in ms. */
    public long clockSkew;
    /** Every message the app sent: its type and its content bytes. */
    public final List<int[]> received = new ArrayList<int[]>();
    public final List<Integer> commands = new ArrayList<Integer>();

    private OutputStream mToPhone;
    private InputStream mFromPhone;
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private SleepReport mNight;

    public HeadbandStandIn(BluetoothDevice device, String name, String serial) {
        this.device = device;
        this.name = name;
        this.serial = serial;
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Connects to the app's listening RFCOMM server, as a headband does. */
    public void connectTo(Object headbandService) throws ReflectiveOperationException, IOException {
        Object server = field(headbandService, "mBluetoothServer");
        BluetoothServerSocket serverSocket = (BluetoothServerSocket) field(server, "mSocket");
        ShadowBluetoothServerSocket shadow = Shadow.extract(serverSocket);
        attach(shadow.deviceConnected(device));
    }

    /** Takes the socket the app connected with. */
    public void attach(BluetoothSocket socket) throws IOException {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        mToPhone = shadow.getInputStreamFeeder();
        mFromPhone = shadow.getOutputStreamSink();
    }

    /** The app's socket to this headband, found among the HeadbandService's headbands. */
    public static BluetoothSocket socketOf(Object headband) throws ReflectiveOperationException {
        return (BluetoothSocket) field(headband, "mSocket");
    }

    /** Drops the link; the headband then neither reads nor answers. */
    public void drop() throws IOException {
        mToPhone.close();
        mToPhone = null;
    }

    public void send(MessageContent content) throws Exception {
        mToPhone.write(new ZeoMessage(content).finalizeMessage().toBytes());
        mToPhone.flush();
    }

    private static EnhancedByteBuffer payload(int size) {
        EnhancedByteBuffer buffer = new EnhancedByteBuffer(ByteBuffer.allocate(size));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    private static EnhancedByteBuffer flip(EnhancedByteBuffer buffer) {
        buffer.getByteBuffer().flip();
        return buffer;
    }

    private long address() {
        return Long.parseLong(device.getAddress().replace(":", ""), 16);
    }

    public void sendStarting() throws Exception {
        EnhancedByteBuffer out = payload(104);
        out.putString(name, 20);
        out.putPadding(6);
        out.putUint16(1);
        out.putUint16(2);
        out.putUint16(3);
        out.putUint32(0x010000);
        out.putString("MV-1", 12);
        out.putString(serial, 16);
        out.putUint32(softwareVersion);
        out.putBluetoothAddress(address());
        out.putString("", 20);
        out.putUint32(0);
        out.putUint8((short) 1); // reset cause: power on
        out.putBoolean(true); // answers a query
        out.putUint16(1);
        send(new HBStartingMessage(flip(out)));
    }

    public void sendState(int mode, boolean onHead, boolean docked) throws Exception {
        algorithmMode = mode;
        this.onHead = onHead;
        this.docked = docked;
        sendState();
    }

    private void sendState() throws Exception {
        EnhancedByteBuffer out = payload(16);
        for (boolean b : new boolean[] { false, false, false, docked, onHead, false, false, true }) {
            out.putBoolean(b);
        }
        out.putUint8((short) 200);
        out.putUint8((short) 2);
        out.putUint8((short) 0);
        out.putUint8((short) algorithmMode);
        out.putUint32(3600);
        send(new StateReportMessage(flip(out)));
    }

    public void sendEvent(int event) throws Exception {
        send(new HBStateChangeReportMessage(event));
    }

    /** Keeps a night of 30 s stages starting at the given time and sends it. */
    public void sendNight(long startMillis, byte[] stages, int zq) throws Exception {
        int[] counts = new int[7];
        for (byte stage : stages) {
            counts[stage]++;
        }
        byte[] display = new byte[(stages.length + 9) / 10];
        for (int i = 0; i < display.length; i++) {
            display[i] = stages[i * 10];
        }
        final long end = startMillis + stages.length * 30000L;
        mNight = new SleepReport(startMillis, counts[1], counts[4], counts[3], counts[2], counts[1], 10,
                counts[2] + counts[3] + counts[4], zq, true, true, (short) 200, false,
                new SleepDataAccumulators(0, new int[] { counts[0], counts[1], counts[2], counts[3], counts[4] },
                        counts[1], stages.length, stages.length - counts[1]),
                10, end, new DisplayHypnogram(display.length, display.length, display, startMillis), false, 0, 0,
                startMillis, true, new BaseHypnogram(stages.length, stages));
        sendNight();
    }

    private void sendNight() throws Exception {
        EnhancedByteBuffer out = payload(ReportSleepMessage.SIZE);
        mNight.serialize(out);
        send(new ReportSleepMessage(flip(out)));
    }

    /** Reads what the app sent and answers it, as the headband does. */
    public void pump() throws Exception {
        if (mToPhone == null) {
            return;
        }
        while (mFromPhone.available() > 0) {
            byte[] chunk = new byte[mFromPhone.available()];
            mPending.write(chunk, 0, mFromPhone.read(chunk));
        }
        byte[] bytes = mPending.toByteArray();
        int at = 0;
        while (bytes.length - at >= ZeoMessage.HEADER_NBYTES) {
            ByteBuffer header = ByteBuffer.wrap(bytes, at, ZeoMessage.HEADER_NBYTES).order(ByteOrder.LITTLE_ENDIAN);
            int total = ZeoMessage.HEADER_NBYTES + (header.getShort(at + 10) & 0xFFFF);
            if (bytes.length - at < total) {
                break;
            }
            byte[] message = new byte[total];
            System.arraycopy(bytes, at, message, 0, total);
            at += total;
            int type = message[7] & 0xFF;
            // The CRC is checked on the types that the framing's parser knows.
            ZeoMessage parsed = type < 14 ? new ZeoMessage(ByteBuffer.wrap(message))
                    : new ZeoMessage(new ByteArrayInputStream(message));
            handle(type, parsed.getSequenceNumber(), message);
        }
        mPending.reset();
        mPending.write(bytes, at, bytes.length - at);
    }

    private void handle(int type, short sequence, byte[] message) throws Exception {
        received.add(new int[] { type, sequence });
        final int content = ZeoMessage.HEADER_NBYTES;
        switch (type) {
        case MessageType.NULL:
            sendStarting();
            break;
        case MessageType.TIME_QUERY:
            EnhancedByteBuffer report = payload(TimeReportMessage.SIZE);
            report.putTimespec(System.currentTimeMillis() + clockSkew);
            report.putBoolean(false);
            report.putBoolean(false);
            report.putUint8(sequence);
            report.putPadding(1);
            send(new TimeReportMessage(flip(report)));
            break;
        case MessageType.TIME_REPORT:
            // An offset correction: the clock moves back by it when negative, else forward.
            ByteBuffer in = ByteBuffer.wrap(message, content, 10).order(ByteOrder.LITTLE_ENDIAN);
            long delta = (in.getInt(content) & 0xFFFFFFFFL) * 1000 + (in.getInt(content + 4) & 0xFFFFFFFFL);
            if (message[content + 8] != 0) {
                clockSkew += message[content + 9] != 0 ? -delta : delta;
            }
            break;
        case MessageType.COMMAND_REQUEST:
            int command = message[content] & 0xFF;
            commands.add(command);
            if (command == CommandRequestMessage.ZEO_COMMAND_QUERY_STATE) {
                sendState();
            } else if (command == CommandRequestMessage.ZEO_COMMAND_SLEEP_SEND && mNight != null) {
                sendNight();
            }
            break;
        case MessageType.TEST_LED:
            led = message[content] != 0;
            break;
        case MessageType.SET_UP_BLUETOOTH:
            name = new String(message, content + 24, 20, StandardCharsets.US_ASCII).replace("\0", "");
            break;
        default:
            break;
        }
    }
}
