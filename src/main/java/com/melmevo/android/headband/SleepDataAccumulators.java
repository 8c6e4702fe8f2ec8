package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

/**
 * Sleep data accumulators are used to keep track of the sums and counts of various aspects of sleep as it proceeds.
 */
public class SleepDataAccumulators
{
	final long mDeepSum; 		   // Deep sleep sum up to current sleep record (see mTotalCount)
	final int[] mStageCounts;      // Total of each sleep stage over the whole night, up to current sleep record
	final int mTimesWoken;         // Number of times woken
	final int mTotalCount;         // Total number of 30s epochs (epochs we're summing up to here)
	final int mTotalSleepCount;    // Number of epochs counted as sleep

	
	/**
	 * The wire layout is 4 + 5*2 + 2 + 2 + 2 = 20 bytes, read in field order. serialize must keep
	 * the same order.
	 */
	public SleepDataAccumulators(EnhancedByteBuffer buffer) {
		mDeepSum = buffer.getUint32();
		// One count for each of stages 0 to 4. LIGHT_TO_DEEP has no slot.
		mStageCounts = buffer.getUint16Array(Hypnogram.NUM_SLEEP_STAGES);
		
		mTimesWoken = buffer.getUint16();
		mTotalCount = buffer.getUint16();
		mTotalSleepCount = buffer.getUint16();
	}

	public SleepDataAccumulators(LittleEndianDataInputStream in) throws IOException {
		mDeepSum = in.readUint32();
		mStageCounts = in.readUint16Array(Hypnogram.NUM_SLEEP_STAGES);
		mTimesWoken = in.readUint16();
		mTotalCount = in.readUint16();
		mTotalSleepCount = in.readUint16();
	}
	

	public SleepDataAccumulators(long deepSum, int[] stageCounts, int timesWoken, int totalCount, int totalSleepCount) {
		mDeepSum = deepSum; 		          
		// Copies the array so later changes by the caller do not reach this object. Its length
		// sets how many counts serialize writes.
		mStageCounts = new int[stageCounts.length];
		System.arraycopy(stageCounts, 0, mStageCounts, 0, mStageCounts.length); 
		mTimesWoken = timesWoken;         
		mTotalCount = totalCount;         
		mTotalSleepCount = totalSleepCount;    
	}

	public void serialize(EnhancedByteBuffer buffer) {
		buffer.putUint32(mDeepSum);
		buffer.putUint16Array(mStageCounts);
		buffer.putUint16(mTimesWoken);
		buffer.putUint16(mTotalCount);
		buffer.putUint16(mTotalSleepCount);
	}



}
