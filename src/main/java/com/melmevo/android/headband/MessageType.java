/*
 * Translates between the integer message type codes used on the headband channel and the
 * MessageContent subclasses that carry each payload. Incoming data goes through
 * createMessageContent, which finds the class with getMessageContentClass and reflectively calls
 * its one-argument constructor for a buffer or a stream. Outgoing content goes through
 * getMessageType to find its code. getMessageContentSize and getMessageName give the payload size
 * and a printable name per code. All members are static and keep no state, so the separate switch
 * tables must be kept in step by hand when a type is added.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This is essentially an enumeration of all of the different types of messages that could be send over the headband channel.
 * It is separate from the content of the message so that per-message type data that isn't needed for every message
 * stays out of the message classes.
 */
public final class MessageType {

	/**
	 * Codes 0 through 13 are the regular messages, and each of them has a content class in
	 * getMessageContentClass.
	 */
	public static final int NULL                          = 0;
	public static final int COMMAND_REQUEST               = 1;
	public static final int HB_ACKNOWLEDGE                = 2;
	public static final int HB_STARTING                   = 3;
	public static final int HB_STATE_CHANGE_REPORT        = 4;
	public static final int REPORT_ACCELEROMETER          = 5;
	public static final int REPORT_ERROR                  = 6;
	public static final int REPORT_SLEEP                  = 7;
	public static final int SET_UP_BLUETOOTH              = 8;
	public static final int STATE_REPORT                  = 9;
	public static final int TIME_QUERY                    = 10;
	public static final int TIME_REPORT                   = 11;
	public static final int WAKEUP_NOTIFY                 = 12;
	public static final int WAKEUP_WINDOW                 = 13;
	/**
	 * One past the highest regular code, so 14, which is also the number of regular codes because
	 * they run from 0 without gaps.
	 */
	public static final int COUNT                         = WAKEUP_WINDOW + 1;
	
	// Test messages
	public static final int TEST_FIRST                    = 150;          
	/**
	 * Test codes run from 151 to 170. Of these, only TEST_LED (163) has a content class, size and
	 * type, so the others yield null from createMessageContent and -1 from getMessageContentSize.
	 */
	public static final int TEST_ACCEL_QUERY              = TEST_FIRST + 1;
	public static final int TEST_ACCEL_REPORT             = TEST_FIRST + 2;
	public static final int TEST_ACP_QUERY                = TEST_FIRST + 3;
	public static final int TEST_ACP_REPORT               = TEST_FIRST + 4;
	public static final int TEST_ANALOG                   = TEST_FIRST + 5;
	public static final int TEST_BC6_PASSTHROUGH          = TEST_FIRST + 6;
	public static final int TEST_BT_ADDRESS_SET           = TEST_FIRST + 7;
	public static final int TEST_BUTTON_REPORT            = TEST_FIRST + 8;
	public static final int TEST_CAL_DATA_QUERY           = TEST_FIRST + 9;
	public static final int TEST_CAL_DATA_REPORT          = TEST_FIRST + 10;
	public static final int TEST_FREQ_TRIM_SET            = TEST_FIRST + 11;
	public static final int TEST_IMPEDANCE                = TEST_FIRST + 12;
	public static final int TEST_LED                      = TEST_FIRST + 13;
	public static final int TEST_PCB_TEST_MODE            = TEST_FIRST + 14;
	public static final int TEST_POWER_OFF                = TEST_FIRST + 15;
	public static final int TEST_RESET                    = TEST_FIRST + 16;
	public static final int TEST_SERIAL_ID_SET            = TEST_FIRST + 17;
	public static final int TEST_VOLTAGE_QUERY            = TEST_FIRST + 18;
	public static final int TEST_VOLTAGE_REPORT           = TEST_FIRST + 19;
	public static final int TEST_WAVEFORM                 = TEST_FIRST + 20;

	/**
	 * Not instantiable; every member is static.
	 */
	private MessageType() { }

	 /**
	  * Builds the content for a type code by invoking the class's public constructor that takes an
	  * EnhancedByteBuffer, which reads the payload from data. Returns null when the code has no
	  * class, when the class lacks such a public constructor, or when the constructor fails, since
	  * createObject catches that failure.
	  */
	 public static MessageContent createMessageContent(int type, EnhancedByteBuffer data) {
		 Class<?> cls = getMessageContentClass(type);
		 if (cls == null) {
			 return null;
		 }
		 // getConstructor matches public constructors by exact parameter types, so each content
		 // class must declare a constructor with exactly this parameter.
		 Class<?>[] paramTypes = { EnhancedByteBuffer.class };
		 
		 Constructor<?> co;
		 Object[] args;
		 MessageContent content = null;
		 
		 try {
			 co = cls.getConstructor(paramTypes);   // Maybe should use a list to cache these?
			 args = new Object[] { data };
			 content = (MessageContent) createObject(co, args);
		 } catch (NoSuchMethodException e) {
		 }
		 return content;
	 }
	 
	 /**
	  * Same lookup as the buffer overload, but selects the constructor taking a
	  * LittleEndianDataInputStream. An IOException or parse exception thrown while reading reaches
	  * createObject wrapped in InvocationTargetException, so it also ends as a null result rather
	  * than propagating.
	  */
	 public static MessageContent createMessageContent(int type, LittleEndianDataInputStream data) {
		 Class<?> cls = getMessageContentClass(type);
		 if (cls == null) {
			 return null;
		 }
		 Class<?>[] paramTypes = { LittleEndianDataInputStream.class };
		 
		 Constructor<?> co;
		 Object[] args;
		 MessageContent content = null;
		 
		 try {
			 co = cls.getConstructor(paramTypes);   // Maybe should use a list to cache these?
			 args = new Object[] { data };
			 content = (MessageContent) createObject(co, args);
		 } catch (NoSuchMethodException e) {
		 }
		 return content;
	 }
	
	 /// Need to find a way to do this without having to specially make each MessageType
	public static Class<?> getMessageContentClass(int type) {
		Class<?> messageContentClass = null;

		// There is no default branch, so any code not listed, such as 99 or TEST_ANALOG, leaves
		// the class null, which createMessageContent turns into a null result.
		switch (type) {
		case NULL:
		   messageContentClass = NullMessage.class;
		   break;
		case TEST_LED:
			messageContentClass = TestLedMessage.class;
			break;
		case REPORT_ACCELEROMETER:
			messageContentClass = ReportAccelerometerMessage.class;
			break;
		case REPORT_SLEEP:
			messageContentClass = ReportSleepMessage.class;
			break;
		case STATE_REPORT:
			messageContentClass = StateReportMessage.class;
			break;
		case COMMAND_REQUEST:
			messageContentClass = CommandRequestMessage.class;
			break;
		case HB_ACKNOWLEDGE:
			messageContentClass = HBAcknowledgeMessage.class;
			break;
		case HB_STARTING:
			messageContentClass = HBStartingMessage.class;
			break;
		case HB_STATE_CHANGE_REPORT:
			messageContentClass = HBStateChangeReportMessage.class;
			break;
		case REPORT_ERROR:
			messageContentClass = ReportErrorMessage.class;
			break;
		case SET_UP_BLUETOOTH:
			messageContentClass = SetUpBluetoothMessage.class;
			break;
		case TIME_QUERY:
			messageContentClass = TimeQueryMessage.class;
			break;
		case TIME_REPORT:
			messageContentClass = TimeReportMessage.class;
			break;
		case WAKEUP_NOTIFY:
			messageContentClass = WakeupNotifyMessage.class;
			break;
		case WAKEUP_WINDOW:
			messageContentClass = WakeupWindowMessage.class;
			break;
		}
		
		return messageContentClass;
	}

	/**
	 * Returns the size of the data in the message for the given message type, or -1 for an unknown type.
	 */
	public static int getMessageContentSize(int type) {
		int size;

		// These sizes must agree with each class's getSize. TEST_ codes other than TEST_LED fall
		// through to -1.
		switch (type) {
		// For example, REPORT_ERROR gives 4 (one code byte plus three padding bytes) and
		// REPORT_SLEEP gives 1144.
		case NULL:
		   size = NullMessage.SIZE;
		   break;
		case TEST_LED:
			size = TestLedMessage.SIZE;
			break;
		case REPORT_ACCELEROMETER:
			size = ReportAccelerometerMessage.SIZE;
			break;
		case REPORT_SLEEP:
			size = ReportSleepMessage.SIZE;
			break;
		case STATE_REPORT:
			size = StateReportMessage.SIZE;
			break;
		case COMMAND_REQUEST:
			size = CommandRequestMessage.SIZE;
			break;
		case HB_ACKNOWLEDGE:
			size = HBAcknowledgeMessage.SIZE;
			break;
		case HB_STARTING:
			size = HBStartingMessage.SIZE;
			break;
		case HB_STATE_CHANGE_REPORT:
			size = HBStateChangeReportMessage.SIZE;
			break;
		case REPORT_ERROR:
			size = ReportErrorMessage.SIZE;
			break;
		case SET_UP_BLUETOOTH:
			size = SetUpBluetoothMessage.SIZE;
			break;
		case TIME_QUERY:
			size = TimeQueryMessage.SIZE;
			break;
		case TIME_REPORT:
			size = TimeReportMessage.SIZE;
			break;
		case WAKEUP_NOTIFY:
			size = WakeupNotifyMessage.SIZE;
			break;
		case WAKEUP_WINDOW:
			size = WakeupWindowMessage.SIZE;
			break;
		default:
			// Reached for every code with no content class, so callers must treat -1 as meaning
			// there is no known payload size.
			size = -1;
			break;
		}

		return size;
	}

	/**
	 * Determines the message type constant for the given message content.
	 * 
	 * @throws ZeoMessageException if the content is not of a known message class
	 */
	public static short getMessageType(MessageContent content) throws ZeoMessageException {
		int type;

		// The tests use instanceof, so a subclass of one of these classes resolves to the code of
		// the first branch that matches.
		if (content instanceof NullMessage) {
			type = NULL;
		} else if (content instanceof CommandRequestMessage) { 
			type = COMMAND_REQUEST;
		} else if (content instanceof HBAcknowledgeMessage) { 
			type = HB_ACKNOWLEDGE;
		} else if (content instanceof HBStartingMessage) { 
			type = HB_STARTING;
		} else if (content instanceof HBStateChangeReportMessage) { 
			type = HB_STATE_CHANGE_REPORT;
		} else if (content instanceof ReportAccelerometerMessage) { 
			type = REPORT_ACCELEROMETER;
		} else if (content instanceof ReportErrorMessage) { 
			type = REPORT_ERROR;
		} else if (content instanceof ReportSleepMessage) { 
			type = REPORT_SLEEP;
		} else if (content instanceof SetUpBluetoothMessage) { 
			type = SET_UP_BLUETOOTH;
		} else if (content instanceof StateReportMessage) { 
			type = STATE_REPORT;
		} else if (content instanceof TimeQueryMessage) { 
			type = TIME_QUERY;
		} else if (content instanceof TimeReportMessage) { 
			type = TIME_REPORT;
		} else if (content instanceof WakeupNotifyMessage) { 
			type = WAKEUP_NOTIFY;
		} else if (content instanceof WakeupWindowMessage) { 
			type = WAKEUP_WINDOW;
		} else if (content instanceof TestLedMessage) { 
			type = TEST_LED;
		} else {
			throw new ZeoMessageException("Could not convert message contents to message type.");
		}
		
		// Every code returned here is at most 163 (TEST_LED), so the narrowing cast keeps the
		// value unchanged.
		return (short) type;
	}
	
	public static String getMessageName(int type) {
		String name;
		
		// Covers the regular codes plus three test codes. TEST_ACP_REPORT and TEST_VOLTAGE_REPORT
		// get names here even though they have no content class.
		switch (type) {
		case MessageType.NULL:
			name = "MESSAGE_TYPE_NULL";
			break;
		case MessageType.COMMAND_REQUEST:
			name = "MESSAGE_TYPE_COMMAND_REQUEST";
			break;
		case MessageType.HB_ACKNOWLEDGE:
			name = "MESSAGE_TYPE_HB_ACKNOWLEDGE_MESSAGE";
			break;
		case MessageType.HB_STARTING:
			name = "MESSAGE_TYPE_HB_STARTING_MESSAGE";
			break;
		case MessageType.HB_STATE_CHANGE_REPORT:
			name = "MESSAGE_TYPE_HB_STATE_CHANGE_REPORT";
			break;
		case MessageType.REPORT_ACCELEROMETER:
			name = "MESSAGE_TYPE_REPORT_ACCELEROMETER";
			break;
		case MessageType.REPORT_ERROR:
			name = "MESSAGE_TYPE_REPORT_ERROR";
			break;
		case MessageType.REPORT_SLEEP:
			name = "MESSAGE_TYPE_REPORT_SLEEP";
			break;
		case MessageType.SET_UP_BLUETOOTH:
			name = "MESSAGE_TYPE_SET_UP_BLUETOOTH";
			break;
		case MessageType.STATE_REPORT:
			name = "MESSAGE_TYPE_STATE_REPORT";
			break;
		case MessageType.TIME_QUERY:
			name = "MESSAGE_TYPE_TIME_QUERY";
			break;
		case MessageType.TIME_REPORT:
			name = "MESSAGE_TYPE_TIME_REPORT";
			break;
		case MessageType.WAKEUP_NOTIFY:
			name = "MESSAGE_TYPE_WAKEUP_NOTIFY";
			break;
		case MessageType.WAKEUP_WINDOW:
			name = "MESSAGE_TYPE_WAKEUP_WINDOW";
			break;
		case MessageType.TEST_ACP_REPORT:
			name = "MESSAGE_TYPE_TEST_ACP_REPORT";
			break;
		case MessageType.TEST_LED:
			name = "MESSAGE_TYPE_TEST_LED";
			break;
		case MessageType.TEST_VOLTAGE_REPORT:
			name = "MESSAGE_TYPE_VOLTAGE_REPORT";
			break;
		default:
			// For example, an unmapped code 42 gives UNKNOWN_MESSAGE_TYPE_42.
			name = "UNKNOWN_MESSAGE_TYPE_" + type;
			break;
		}
		
		return name;
	}
	
	/**
	 * Calls the constructor and returns the new object. If reflection or the constructor itself
	 * fails, it prints the exception to standard output and returns null. Exceptions thrown inside
	 * the constructor body arrive wrapped in InvocationTargetException.
	 */
	private static Object createObject(Constructor<?> constructor, Object[] arguments) {
		Object object = null;

		try {
			object = constructor.newInstance(arguments);
		} catch (InstantiationException e) {
			System.out.println(e);
		} catch (IllegalAccessException e) {
			System.out.println(e);
		} catch (IllegalArgumentException e) {
			System.out.println(e);
		} catch (InvocationTargetException e) {
			System.out.println(e);
		}

		return object;
	}
}
