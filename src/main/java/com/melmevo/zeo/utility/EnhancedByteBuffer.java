/*
 * Wraps a ByteBuffer with typed reads and writes for signed and unsigned integers, fixed-width
 * strings, timestamps and Bluetooth addresses. Each call reads or writes at the buffer's current
 * position and moves it forward, so fields must be handled in the order they are laid out. Byte
 * order is whatever the wrapped buffer uses and can be changed through order(). Unsigned values
 * are widened to the next larger Java type by masking, and times move between milliseconds in Java
 * and seconds or seconds-plus-milliseconds in the buffer.
 */
package com.melmevo.zeo.utility;

import com.melmevo.android.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class EnhancedByteBuffer {
    private static final String TAG = EnhancedByteBuffer.class.getSimpleName();

    private final ByteBuffer mBuf;
    
    public EnhancedByteBuffer(ByteBuffer buf) {
        mBuf = buf;
    }

    public byte get() {
        return mBuf.get();
    }

    /**
     * An address is two uint32 words, low word first: low 0x89ABCDEF then high 0x01234567 give
     * 0x0123456789ABCDEF.
     */
    public long getBluetoothAddress() {
        long addr = 0;
        final long addrLowOrderBytes = this.getUint32();
        final long addrHighOrderBytes = this.getUint32();
        addr |= (addrHighOrderBytes & 0xFFFFFFFFl) << 32;
        addr |= addrLowOrderBytes & 0xFFFFFFFFl;

        return addr;
    }

    public boolean getBoolean() {
        return (mBuf.get() != 0);
    }

    /**
     * ByteBuffer.get(byte[]) throws BufferUnderflowException when fewer than howMany bytes remain,
     * and then reads nothing.
     */
    public byte[] getByteArray(int howMany) {
        byte[] data = new byte[howMany];
        mBuf.get(data);
        return data;
    }

    public ByteBuffer getByteBuffer() {
        return mBuf;
    }

    /**
     * Signed: the byte is sign-extended, so 0xFF gives -1.
     */
    public short getInt8() {
        return (short)mBuf.get();
    }

    public void getPadding(int howMany) {
        ((Buffer) mBuf).position(mBuf.position() + howMany);
    }

    public String getString(int howMany) {
        byte[] data = new byte[howMany];
        mBuf.get(data);
        // Decodes with the platform default charset, and any zero fill bytes stay in the returned
        // string.
        return new String(data);
    }

    /**
     * Timespecs are 4 byte seconds plus 4 byte milliseconds
     */
    public long getTimespec() {
        long seconds = getUint32();
        long milliseconds = getUint32();
        if ((milliseconds >= 1000)) {
            Log.w(TAG, "Received milliseconds value " + milliseconds +
                  " which is greater than 1000. Something is wrong.");
        }
        // Worked case: 5 seconds and 250 ms give 5250. An out-of-range millisecond value is only
        // logged and is still added.
        return seconds * 1000 + milliseconds;
    }

    public int getUint16() {
        int answer = mBuf.getShort();
        // getShort sign-extends, so the mask restores the unsigned range: bytes read as -1 become
        // 65535.
        answer &= 0xFFFF;
        return answer;
    }

    public int[] getUint16Array(int howMany) {
        int[] data = new int[howMany];
        for (int i = 0; i < (howMany); i++)
            data[i] = getUint16();
        return data;
    }

    public long getUint32() {
        long answer = mBuf.getInt();
        // Same masking for 32 bits, giving 0 to 4294967295 in a long.
        answer &= 0xFFFFFFFFl;
        return answer;
    }

    public long[] getUint32Array(int howMany) {
        long[] data = new long[howMany];
        for (int i = 0; i < (howMany); i++)
            data[i] = getUint32();
        return data;
    }

    public short getUint8() {
        return (short)(mBuf.get() & 0xFF);
    }

    public short[] getUint8Array(int howMany) {
        short[] data = new short[howMany];
        for (int i = 0; i < (howMany); i++)
            data[i] = getUint8();
        return data;
    }

    public long getUtime() {
        // Seconds become milliseconds; the long literal keeps the product from overflowing an int.
        return 1000l * getUint32();
    }

    public void mark() {
        ((Buffer) mBuf).mark();
    }

    public void order(ByteOrder endian) {
        mBuf.order(endian);
    }

    public final int position() {
        return mBuf.position();
    }

    public final void position(int position) {
        ((Buffer) mBuf).position(position);
    }

    public void put(int data) {
        mBuf.put((byte)data);
    }

    public void putBluetoothAddress(long addr) {
        // Same word order that getBluetoothAddress reads.
        this.putUint32(addr & 0xFFFFFFFFl); // low order bytes
        this.putUint32((addr >> 32) & 0xFFFFFFFFl); // high order bytes
    }

    public void putBoolean(boolean data) {
        mBuf.put((data ? (byte)1 : (byte)0));
    }

    public void putByteArray(byte[] data) {
        mBuf.put(data);
    }

    public void putInt8(short data) {
        mBuf.put((byte)data);
    }

    public void putPadding(int howMany) {
        final byte[] buf = new byte[howMany];
        mBuf.put(buf);
    }

    /**
     * Always writes exactly size bytes: the ASCII bytes followed by zero fill, or all zeros for
     * null. size must be at least the encoded length.
     */
    public void putString(String data, int size) throws UnsupportedEncodingException {
        int bytesUsed = 0;
        if (data != null) {
            byte[] stringData = data.getBytes("US-ASCII");
            bytesUsed = stringData.length;
            mBuf.put(stringData);
        }
        // buf will be exactly the right size to fill up the remainder of the struct
        final byte[] buf = new byte[size - bytesUsed];
        if (buf.length > 0)
            mBuf.put(buf);
    }

    public void putTimespec(Date data) {
        this.putTimespec(data.getTime());
    }

    public void putTimespec(long data) {
        // 5250 ms is written as 5 seconds, then 250 milliseconds.
        putUint32(data / 1000);
        putUint32(data % 1000);
    }

    public void putUint16(int data) {
        mBuf.putShort((short)data);
    }

    public void putUint16Array(int[] data) {
        for (int d : data)
            this.putUint16(d);
    }

    public void putUint32(long data) {
        // The cast keeps the low 32 bits, so values up to 0xFFFFFFFF read back unchanged through
        // getUint32.
        mBuf.putInt((int)data);
    }

    public void putUint32Array(long[] data) {
        for (long d : data)
            this.putUint32(d);
    }

    public void putUint8(short data) {
        mBuf.put((byte)data);
    }

    public void putUint8Array(short[] data) {
        for (short d : data)
            this.putUint8(d);
    }

    /**
     * Put into the underlying ByteBuffer as a uint32 number of seconds.
     */
    public void putUtime(long utime) {
        // Fractional seconds are dropped: 5250 ms is written as 5.
        mBuf.putInt((int)(utime / 1000));
    }

    /**
     * Put an array of utime values into the underlying ByteBuffer
     */
    public void putUtimeArray(long[] utimes) {
        for (long utime : utimes)
            putUtime(utime);
    }

    public int remaining() {
        return mBuf.remaining();
    }

    /**
     * Returns to the position saved by mark(); ByteBuffer throws InvalidMarkException if no mark
     * is set.
     */
    public void reset() {
        ((Buffer) mBuf).reset();
    }
}
