/*
 * A DataInput over an InputStream that decodes multi-byte numbers little-endian, least significant
 * byte first, where DataInputStream decodes them big-endian. Single-byte reads, readFully, strings
 * and close go through an inner DataInputStream, while plain read calls go to the raw stream; both
 * wrap the same stream, so they share one read position. Unsigned helpers widen values to the next
 * larger type, and array, timespec, utime and Bluetooth-address readers are built on them.
 * Multi-byte reads use readFully, so a stream that ends early throws EOFException instead of
 * returning partial data.
 */
package com.melmevo.zeo.utility;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianDataInputStream extends InputStream implements DataInput {
    private InputStream mIn;
    private DataInputStream mDataIn;

    public LittleEndianDataInputStream(InputStream in) {
        mIn = in;
        mDataIn = new DataInputStream(in);
    }

    @Override
    public int available() throws IOException {
        return mDataIn.available();
    }

    public final int skipBytes(int n) throws IOException {
        return mDataIn.skipBytes(n);
    }

    @Override
    public int read() throws IOException {
        return mIn.read();
    }

    public final int read(byte b[], int off, int len) throws IOException {
        return mIn.read(b, off, len);
    }

    public final long readBluetoothAddress() throws IOException {
        long addr = 0;
        // Low word first, as in EnhancedByteBuffer.getBluetoothAddress.
        final long addrLowOrderBytes = this.readUint32();
        final long addrHighOrderBytes = this.readUint32();
        addr |= (addrHighOrderBytes & 0xFFFFFFFFl) << 32;
        addr |= addrLowOrderBytes & 0xFFFFFFFFl;

        return addr;
    }

    @Override
    public final boolean readBoolean() throws IOException {
        return mDataIn.readBoolean();
    }

    @Override
    public final byte readByte() throws IOException {
        return mDataIn.readByte();
    }
    
    @Override
    public final char readChar() throws IOException {
        byte[] ch = new byte[2];
        mDataIn.readFully(ch, 0, 2);
        // Bytes 0x41 0x00 give 'A'.
        return (char)((ch[1] & 0xFF) << 8 | (ch[0] & 0xFF));
    }

    @Override
    public final void close() throws IOException {
        mDataIn.close();
    }

    @Override
    public final double readDouble() throws IOException {
        // The eight bytes are read little-endian and their bits taken as an IEEE double.
        return Double.longBitsToDouble(readLong());
    }
    
    @Override
    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }
    
    @Override
    public final void readFully(byte[] b) throws IOException {
        mDataIn.readFully(b, 0, b.length);
    }
    
    @Override
    public final void readFully(byte[] b, int off, int len) throws IOException {
        mDataIn.readFully(b, off, len);
    }
    
    @Override
    public final int readInt() throws IOException {
        byte[] ch = new byte[4];
        mDataIn.readFully(ch, 0, 4);
        // The top byte is not masked, so its sign becomes the result's sign: FF FF FF FF gives -1,
        // and 01 00 00 00 gives 1.
        return ((ch[3]) << 24) |
               (ch[2] & 0xFF) << 16 |
               (ch[1] & 0xFF) << 8 |
               (ch[0] & 0xFF);
    }
    
    /**
     * Signed byte widened to short, so 0xFF gives -1.
     */
    public final short readInt8() throws IOException {
        return mDataIn.readByte();
    }

    @Override
    @Deprecated
    public final String readLine() throws IOException {
        return mDataIn.readLine();
    }

    @Override
    public final long readLong() throws IOException {
        byte[] ch = new byte[8];
        mDataIn.readFully(ch, 0, 8);
        // Bytes 08 07 06 05 04 03 02 01 give 0x0102030405060708.
        return ((long)ch[7]) << 56 |
               ((long)(ch[6] & 0xFF)) << 48 |
               ((long)(ch[5] & 0xFF)) << 40 |
               ((long)((ch[4] & 0xFF))) << 32 |
               ((long)(ch[3] & 0xFF)) << 24 |
               ((long)(ch[2] & 0xFF)) << 16 |
               ((long)(ch[1] & 0xFF)) << 8 |
               ((long)(ch[0] & 0xFF));
    }

    @Override
    public final short readShort() throws IOException {
        byte[] ch = new byte[2];
        mDataIn.readFully(ch, 0, 2);
        // Bytes 34 12 give 0x1234; values of 0x8000 and up come out negative.
        return (short)((ch[1] & 0xFF) << 8 | (ch[0] & 0xFF));
    }

    public final String readString(int nchars) throws IOException {
        byte[] data = new byte[nchars];
        mDataIn.readFully(data, 0, data.length);
        // Decodes with the platform default charset.
        return new String(data);
    }

    /**
     * Timespecs are 4 byte seconds plus 4 byte milliseconds
     */
    public final long readTimespec() throws IOException {
        long seconds = readUint32();
        long milliseconds = readUint32();
		// Unlike EnhancedByteBuffer.getTimespec, an out-of-range millisecond value throws here
		// instead of being logged. 5 seconds and 250 ms give 5250.
		if (milliseconds >= 1000)
			throw new IOException("Read millisecond values that exceeded 1000 milliseconds.");
		return seconds*1000 + milliseconds;
}

    public final short readUint8() throws IOException {
        return (short)(readUnsignedByte());
    }
    
    public final short[] readUint8Array(int nelem) throws IOException {
        short[] data = new short[nelem];
        for (int i = 0; i < data.length; i++)
            data[i] = readUint8();
        return data;
    }
    
    public final int readUint16() throws IOException {
        return readUnsignedShort();
    }

    public final int[] readUint16Array(int nelem) throws IOException {
        int[] data = new int[nelem];
        for (int i = 0; i < data.length; i++)
            data[i] = readUint16();
        return data;
    }
    
    public final long readUint32() throws IOException {
        byte[] ch = new byte[4];
        mDataIn.readFully(ch, 0, 4);
        // Each byte is masked before widening, so the result runs from 0 to 4294967295: FF FF FF
        // FF gives 4294967295.
        return ((long)(ch[3] & 0xFF)) << 24 |
               ((long)(ch[2] & 0xFF)) << 16 |
               ((long)(ch[1] & 0xFF)) << 8 |
               ((long)(ch[0] & 0xFF));
    }

    public final long[] readUint32Array(int nelem) throws IOException {
        long[] data = new long[nelem];
        for (int i = 0; i < nelem; i++)
            data[i] = readUint32();
        return data;
    }

    @Override
    public final int readUnsignedByte() throws IOException {
        return mDataIn.readUnsignedByte();
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        byte[] ch = new byte[2];
        mDataIn.readFully(ch, 0, 2);
        // Unsigned counterpart of readShort, in the range 0 to 65535.
        return ((ch[1] & 0xFF) << 8 | (ch[0] & 0xFF));
    }

    @Override
    public final String readUTF() throws IOException {
        return mDataIn.readUTF();
    }

    /**
     * Convert a raw stream of bytes from an unsigned 4-byte little-endian integer representing
     * seconds to a Java Long of milliseconds.
     * @throws IOException
     */
    public final long readUtime() throws IOException {
		// Bytes 3C 00 00 00 are 60 seconds, giving 60000 ms.
		return 1000l * readUint32();
    }
}
