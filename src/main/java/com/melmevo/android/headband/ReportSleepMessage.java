/*
 * Sleep report payload that wraps one SleepReport. It delegates parsing and serialization to that
 * report and turns the report's parse failures into message parse failures.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class ReportSleepMessage extends MessageContent {
	
	final SleepReport mReport;
	
	/**
	 * The size here is just the number of bytes used to serialize the sleep report.
	 */
	public final static int SIZE = 1144;  //mReport
	
	/**
	 * The ZeoDataParseException is kept as the cause. When this message is built through
	 * MessageType.createMessageContent, the thrown exception ends up as a null result.
	 */
	public ReportSleepMessage(EnhancedByteBuffer buffer) throws ZeoMessageParseException {
		try {
			mReport = new SleepReport(buffer);
		} catch (ZeoDataParseException e) {
			throw new ZeoMessageParseException("Failure to parse zeo data from sleep report.", e);
		}
	}

	public ReportSleepMessage(LittleEndianDataInputStream in) throws ZeoMessageParseException, IOException {
		try {
			mReport = new SleepReport(in);
		} catch (ZeoDataParseException e) {
			throw new ZeoMessageParseException("Failure to parse zeo data for sleep report.", e);
		}
	}

	@Override
	public int getSize() {
		return SIZE;
	}

	@Override
	public void serialize(EnhancedByteBuffer buffer) {
		// Writes whatever SleepReport serializes, so SIZE must match that byte count for
		// getMessageContentSize to agree with it.
		mReport.serialize(buffer);
	}

	@Override 
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName());
		sb.append("[mReport="); 
	    sb.append(mReport.toString()); 
	    sb.append("]");
		
		return sb.toString();
	}
}
