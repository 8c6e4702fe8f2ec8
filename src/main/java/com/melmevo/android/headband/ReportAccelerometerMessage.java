package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class ReportAccelerometerMessage extends MessageContent {

	public final static int EPOCHS_PER_MINUTE    = 2;               // Two epochs of data returned by the accelerometer per minute
	/**
	 * 2 * 5 = 10 epochs, covering five minutes.
	 */
	public final static int EPOCHS_RECORDED      = EPOCHS_PER_MINUTE * 5;           ///< There are 10 epochs recorded each with its own greatest values/diff vector magnitude sum
	
	public final static int AXIS_MAX = 3;
	/**
	 * These are indexes 0, 1 and 2 into each row of mGreatestValues.
	 */
	public final static int AXIS_X = AXIS_MAX - 3;
	public final static int AXIS_Y = AXIS_MAX - 2;
	public final static int AXIS_Z = AXIS_MAX - 1;
	
	final long[] mDiffVecMagSums;                	 ///< The differential vector magnitude sum for each of the recorded epochs
	final short[][] mGreatestValues;              	 ///< The largest acceleration value per epoch and axis. GreatestValues[EPOCHS_RECORDED][AXIS_MAX] Largest amplitude in each axis is placed in  GreatestValues[][AXIS_X] followed by [][AXIS_Y] followed by [][AXIS_Z]*
	final short mSampleAverage;				          	 ///< Average sample value recorded over 5 minutes; avg based on the average every 30 seconds (a total of 10 samples)
	
	/**
	 * 4*10 + 1*10*3 + 1 + 1 = 72 bytes. The padding byte rounds the payload up to a multiple of
	 * four.
	 */
	public static final int SIZE = 
			4 * EPOCHS_RECORDED   +           // mDiffVecMagSums  
			1 * EPOCHS_RECORDED * AXIS_MAX +  // mGreatestValues  
			1         +                       // mSampleAverage
			1;                                // Padding

	public ReportAccelerometerMessage(EnhancedByteBuffer buffer) {
		// Wire order is all ten sums first, then x, y, z for each epoch, then the average and the
		// padding byte. serialize must write in the same order.
		mDiffVecMagSums = buffer.getUint32Array(EPOCHS_RECORDED);
		mGreatestValues = new short[EPOCHS_RECORDED][AXIS_MAX];
		for (int i = 0; i < EPOCHS_RECORDED; ++i) {
			// The greatest values are signed bytes, while the sample average below is unsigned.
			mGreatestValues[i][AXIS_X] = buffer.getInt8();
			mGreatestValues[i][AXIS_Y] = buffer.getInt8();
			mGreatestValues[i][AXIS_Z] = buffer.getInt8();			
		}
		mSampleAverage = buffer.getUint8();
		// Skipping the padding leaves the source at the end of this 72-byte payload.
		buffer.getPadding(1);
	}
	
	
	public ReportAccelerometerMessage(LittleEndianDataInputStream in) throws IOException {
		mDiffVecMagSums = in.readUint32Array(EPOCHS_RECORDED);
		mGreatestValues = new short[EPOCHS_RECORDED][AXIS_MAX];
		for (int i = 0; i < EPOCHS_RECORDED; ++i) {
			mGreatestValues[i][AXIS_X] = in.readInt8();
			mGreatestValues[i][AXIS_Y] = in.readInt8();
			mGreatestValues[i][AXIS_Z] = in.readInt8();
		}
		mSampleAverage = in.readUint8();
		in.skipBytes(1);
	}
	
	@Override
	public int getSize() {
		return SIZE;
	}

	@Override
	public void serialize(EnhancedByteBuffer buffer) {
		buffer.putUint32Array(mDiffVecMagSums);
		for (int i = 0; i < EPOCHS_RECORDED; ++i) {
			buffer.putInt8(mGreatestValues[i][AXIS_X]);
			buffer.putInt8(mGreatestValues[i][AXIS_Y]);
			buffer.putInt8(mGreatestValues[i][AXIS_Z]);			
		}
		buffer.putUint8(mSampleAverage);
		buffer.putPadding(1);
	}

	/**
	 * Multi-line form for display. toString gives the single-line form.
	 */
	public String toHumanString() {
		StringBuilder sb = new StringBuilder();
		sb.append("mDiffVecMagSum: ");
		sb.append(arrayToString(mDiffVecMagSums));
		sb.append("\nmGreatestValues: ");
		sb.append(axisArrayToString(mGreatestValues));
		sb.append("\nmSampleAverage: ");
		sb.append(mSampleAverage);
		sb.append("\n");
		
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName());
		sb.append("[mDiffVecMagSum=");
		sb.append(arrayToString(mDiffVecMagSums));
		sb.append(", mGreatestValues=");
		sb.append(axisArrayToString(mGreatestValues));
		sb.append(", mSampleAverage=");
		sb.append(mSampleAverage);
		sb.append("]");
		
		return sb.toString();
	}

	/**
	 * Every element is followed by a comma, including the last.
	 */
	private static String arrayToString(long[] array) {
		StringBuilder sb = new StringBuilder();
	
		for (int i = 0; i < array.length; ++i) {
			sb.append(array[i]);
			sb.append(",");
		}
		
		return sb.toString();
	}

	private static String axisArrayToString(short[][] array) {
		StringBuilder sb = new StringBuilder();
	
		for (int i = 0; i < array.length; ++i) {
			sb.append(axisToString(array[i]));
			sb.append(", ");
		}
		
		return sb.toString();
	}

	/**
	 * Expects a row with at least AXIS_MAX entries.
	 */
	private static String axisToString(short[] axis) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(axis[AXIS_X]);
		sb.append("x ");
		sb.append(axis[AXIS_Y]);
		sb.append("y ");
		sb.append(axis[AXIS_Z]);
		sb.append("z");
		
		return sb.toString();
	}
}
