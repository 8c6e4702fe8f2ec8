/*
 * Wraps a Cursor and adds name-based overloads that resolve the column with getColumnIndex and
 * delegate to the index-based getter. It also adds typed readers that turn stored values into
 * Date, boolean and int arrays.
 */
package com.melmevo.android.data;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A {@link CursorWrapper} that contains additional typed accessors
 * for values, addressable by column name.
 */
public class EnhancedCursor extends CursorWrapper {

	public EnhancedCursor(Cursor c) {
		super(c);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Never close the underlying cursor.
	}

	public float getFloat(String columnName) {
		return getFloat(getColumnIndex(columnName));
	}
	
	public double getDouble(String columnName) {
		return getDouble(getColumnIndex(columnName));
	}
	
	public int getInt(String columnName) {
		return getInt(getColumnIndex(columnName));
	}
	
	public long getLong(String columnName) {
		return getLong(getColumnIndex(columnName));
	}
	
	public short getShort(String columnName) {
		return getShort(getColumnIndex(columnName));
	}
	
	public byte[] getBlob(String columnName) {
		return getBlob(getColumnIndex(columnName));
	}
	
	public String getString(String columnName) {
		return getString(getColumnIndex(columnName));
	}
	
	/**
	 * Reads the column as a long and treats it as milliseconds since the Unix epoch, the unit
	 * Date's constructor expects.
	 */
	public Date getDate(int columnIndex) {
		return new Date(getLong(columnIndex));
	}
	
	public Date getDate(String columnName) {
		return getDate(getColumnIndex(columnName));
	}
	
	/**
	 * Any nonzero integer counts as true, so a stored 2 or -1 reads as true and only 0 reads as
	 * false.
	 */
	public boolean getBoolean(int columnIndex) {
		return getInt(columnIndex) != 0;
	}
	
	public boolean getBoolean(String columnName) {
		return getBoolean(getColumnIndex(columnName));
	}
	
	// Decodes a blob of big-endian 32-bit integers.
	public int[] getIntArray(int columnIndex) {
		byte[] bytes = getBlob(columnIndex);
		// Integer division drops a trailing partial group: a 10-byte blob gives 2 ints from bytes
		// 0 to 7 and ignores the last 2.
		int[] data = new int[bytes.length/4];
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		for (int i=0; i<data.length; i++) {
			data[i] = byteBuffer.getInt();
		}
		return data;
	}
	
	public int[] getIntArray(String columnName) {
		return getIntArray(getColumnIndex(columnName));
	}
}
