/*
 * Encodes and decodes one framed headband message: a 12-byte little-endian header (4-byte
 * identifier, 2-byte CRC, then version, type, ack-request and sequence bytes, and a 2-byte content
 * size) followed by a MessageContent body that MessageType builds and sizes. The static helpers
 * check a buffer for a complete header, and report how many bytes the message needs, without
 * moving its position. The constructors parse incoming messages. Outgoing ones are built from
 * contents, given a CRC by finalizeMessage, then written by serialize or toBytes.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.Crc;
import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZeoMessage
{
	public static final long IDENTIFIER_BASE = 1196641601L;
	public static final long IDENTIFIER = 1196641608L;
	public static final short VERSION = 2;	
	/**
	 * Header length: 4 identifier + 2 CRC + 1 version + 1 type + 1 ack + 1 sequence + 2 size = 12
	 * bytes.
	 */
	public static final int HEADER_NBYTES = 12;
	public static final int TEST_VERSION = 7;
	/**
	 * The identifier and the CRC field itself (4 + 2 bytes) lie outside the CRC, so it covers the
	 * version byte through the end of the contents.
	 */
	private static final int CRC_OFFSET = 6;
	/**
	 * Shared by all instances and advanced only under the class lock in getNextSequenceNumber.
	 */
	private static byte sNextMessageSeq = 0;
	
	private final Date mCreatedOn;
	private final long mIdentifier;
	protected short mType;
	private final short mVersion;
	private int mCrc;
	private short mSequenceNumber;
	private short mAckRequest; 
	private MessageContent mContents;
	
	/**
	 * Returns -1 when the size field disagrees with what MessageType expects for the type. A valid
	 * header gives the content size plus 12 (30 content bytes give 42). When isValidHeader fails,
	 * including when under 12 bytes remain, it returns just 12.
	 */
	public static int getMessageSize(EnhancedByteBuffer in)
	{
		int messageContentSize = 0;
		if (isValidHeader(in))
		{
			int contentSize = 0;
			in.order(ByteOrder.LITTLE_ENDIAN);
			in.mark();
			in.getUint32(); // the identifier
			in.getUint16(); // crc
			in.get(); // version
			int messageType = in.get(); // messageType
			in.get(); // ackRequest
			in.get(); // sequence number
			contentSize = in.getUint16();
			in.reset();
			if (MessageType.getMessageContentSize(messageType) != contentSize)
			{
				return -1;
			}
			else
			{
				messageContentSize = contentSize;
			}
		}
		return messageContentSize + HEADER_NBYTES;
	}

	public static boolean isValidHeader(ByteBuffer buf)
	{
		return isValidHeader(new EnhancedByteBuffer(buf));
	}

	/**
	 * Reads the whole header and then puts the position back, so callers can check before
	 * consuming. It is false when under 12 bytes remain or when the identifier, version ceiling,
	 * type range or expected content size does not match.
	 */
	public static boolean isValidHeader(EnhancedByteBuffer in)
	{
		if (in.remaining() < HEADER_NBYTES)
			return false;
		in.order(ByteOrder.LITTLE_ENDIAN);
		int messageStartIndex = in.position();
		long identifier = in.getUint32();
		in.getUint16(); // crc
		short version = in.getUint8(); // version
		int messageType = in.getUint8(); // messageType
		in.getBoolean(); // ackRequest
		in.getUint8(); // sequence number
		int contentBytes = in.getUint16();
		in.position(messageStartIndex);

		return identifier == ZeoMessage.IDENTIFIER && version <= ZeoMessage.VERSION
				&& messageType < MessageType.COUNT
				&& contentBytes == MessageType.getMessageContentSize(messageType);
	}

	public static int getMessageSize(ByteBuffer buf)
	{
		return getMessageSize(new EnhancedByteBuffer(buf));
	}

	/**
	 * Pre-increments a byte counter, so the first call returns 1 and the value after 127 wraps to
	 * -128.
	 */
	private static synchronized short getNextSequenceNumber()
	{
		return (short) ++sNextMessageSeq;
	}

	/**
	 * Parses one message from the buffer's position and checks the identifier, version, type and
	 * CRC in turn; each failure throws ZeoMessageParseException.
	 */
	public ZeoMessage(ByteBuffer buf) throws ZeoMessageException, ZeoMessageParseException
	{
		EnhancedByteBuffer in = new EnhancedByteBuffer(buf);

		mCreatedOn = new Date();

		in.order(ByteOrder.LITTLE_ENDIAN);

		long id = in.getUint32();
		if (id != IDENTIFIER)
		    throw new ZeoMessageParseException("ZeoMessage header did not have identifier magic.");
		mIdentifier = id;
		mCrc = in.getUint16();
		// Position of the version byte, where the CRC-covered region starts.
		int crcStartPosition = in.position();
		short version = in.getUint8();
		if (version <= VERSION)
		{
			mVersion = version;
		}
		else
		{
			throw new ZeoMessageParseException("ZeoMessage version "+version+" is newer than our max version "+VERSION);
		}
		short type = in.getUint8();
		if (type < MessageType.COUNT)
		{
			mType = type;
		}
		else
		{
			throw new ZeoMessageParseException("ZeoMessage type "+type+" out of range.");
		}
		mAckRequest = in.getUint8();
		mSequenceNumber = in.getUint8();
		in.getUint16();//Size
		mContents = MessageType.createMessageContent(mType, in);
		if (mContents != null)
		{
			int messageEndPosition = in.position();
			// Rewinds to the version byte and runs the CRC, seeded with 65535, over the message
			// size minus the six uncovered bytes. It then restores the end position, so the buffer
			// is left just past the message.
			in.position(crcStartPosition);
			int messageSize = mContents.getSize() + HEADER_NBYTES;
			int computedCrc = Crc.crc16(65535, in.getByteBuffer(), messageSize - CRC_OFFSET);
			in.position(messageEndPosition);
			if (computedCrc != this.mCrc)
			{
				throw new ZeoMessageParseException(String.format("ZeoMessage crc value incorrect. "
						+ "crcValue = %x computed crc = %x", this.mCrc, computedCrc));
			}
		}
		else
		{
			throw new ZeoMessageParseException("Failed to parse message contents.");
		}
	}

	/**
	 * Reads the same header from a stream but checks only the identifier; the version, type and
	 * CRC are stored as read.
	 */
	public ZeoMessage(InputStream inStream) throws IOException, ZeoMessageParseException
	{
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(inStream);

		mCreatedOn = new Date();

		long id = in.readUint32();
		if (id != IDENTIFIER)
		    throw new ZeoMessageParseException("ZeoMessage header did not have identifier magic.");
		mIdentifier = id;

		mCrc = in.readUint16();
		mVersion = in.readUint8();
		mType = in.readUint8();
		mAckRequest = in.readUint8();
		mSequenceNumber = in.readUint8();
		in.readUint16();//mSize
		mContents = MessageType.createMessageContent(mType, in);
	}
	
	/**
	 * Builds an outgoing message with the current version and the next shared sequence number; the
	 * CRC and ack request stay 0 until finalizeMessage or setAckRequest sets them.
	 */
	public ZeoMessage(MessageContent contents) throws ZeoMessageException
	{
		mCreatedOn = new Date();
		mIdentifier = IDENTIFIER;
		mVersion = VERSION;
		mType = MessageType.getMessageType(contents);
		mSequenceNumber = getNextSequenceNumber();		
		mContents = contents;
	}

	/**
	 * Serializes into a scratch buffer of exactly the message size, then computes the CRC from
	 * byte 6 on, so the stale CRC written into the buffer does not affect it. Call this after the
	 * contents are final and before serialize or toBytes, which write whatever mCrc holds. For 10
	 * content bytes the buffer is 22 bytes and the CRC covers 16.
	 */
	public ZeoMessage finalizeMessage() throws IOException
	{
		int messageSize = mContents.getSize() + HEADER_NBYTES;
		EnhancedByteBuffer buf = new EnhancedByteBuffer(ByteBuffer.allocate(messageSize));
		serialize(buf);
		buf.position(CRC_OFFSET);

		mCrc = Crc.crc16(65535, buf.getByteBuffer(), messageSize - CRC_OFFSET);
		
		return this;

	}

	public short getAckRequest()
	{
		return mAckRequest;
	}

	public int getContentBytes()
	{
		return mContents.getSize();
	}


	public MessageContent getContents()
	{
		return mContents;
	}

	public short getSequenceNumber()
	{
        return mSequenceNumber;
    }

	public int getTotalMessageSize()
	{
		return mContents.getSize() + HEADER_NBYTES;
	}

	public int getType()
	{
		return mType;
	}

	public void serialize(ByteBuffer out) throws IOException
	{
		serialize(new EnhancedByteBuffer(out));
	}

    public void setAckRequest(short ackRequest)
    {
        mAckRequest = ackRequest;
    }

	public void setContents(MessageContent contents)
	{
		mContents = contents;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		mSequenceNumber = sequenceNumber;
	}

	/**
	 * Allocates exactly the total size, so array() holds just this message's bytes.
	 */
	public byte[] toBytes() throws IOException
	{
		ByteBuffer buf = ByteBuffer.allocate(mContents.getSize() + HEADER_NBYTES);
		EnhancedByteBuffer out = new EnhancedByteBuffer(buf);
		serialize(out);
		return out.getByteBuffer().array();
	}

	/**
	 * Columns: creation time in milliseconds, two empty fields, version, type, sequence number,
	 * content size, ack request.
	 */
	public String toCsv()
	{
		return String.format("%d,%s,%s,%d,%d,%d,%d,%s",
				this.mCreatedOn.getTime(),
				"",
				"",
				this.mVersion,
				this.mType,
				this.mSequenceNumber,
				this.mContents.getSize(),
				this.mAckRequest
				);
	}

	public String toHumanString()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 'T' HH:mm:ss.S");
		StringWriter out = new StringWriter();
		out.write(String.format("Date Created: %s\n",sdf.format(this.mCreatedOn)));
		out.write(String.format("CRC:          %x\n",this.mCrc));
		out.write(String.format("Version:      %s\n",this.mVersion));
		out.write(String.format("Type:         %s\n",MessageType.getMessageName(this.mType)));
		out.write(String.format("Seq Num:      %d\n",this.mSequenceNumber));
		out.write(String.format("Size:         %d\n",this.mContents.getSize()));
		out.write(String.format("Ack Req:      %s\n",this.mAckRequest));
		out.write(String.format("Contents:\n"+this.mContents));
		out.flush();
		return out.toString();
	}

	@Override
	public String toString()
	{
	    StringWriter out = new StringWriter();
	    out.write(this.getClass().getName()+"[");
	    out.write("mCreatedOn="+mCreatedOn+", ");
	    out.write("mIdentifier="+mIdentifier+", ");
	    out.write("mCrc="+mCrc+", ");
	    out.write("mVersion="+mVersion+", ");
	    out.write("mType="+MessageType.getMessageName(mType)+", ");
	    out.write("mSequenceNumber="+mSequenceNumber+", ");
	    out.write("mSize="+mContents.getSize()+", ");
	    out.write("mAckRequest="+mAckRequest+", ");
	    out.write("mContents="+mContents);
	    out.write("]");
	    return out.toString();
	}

	/**
	 * Writes the header in the order the constructors read it, then the contents. The size field
	 * comes from the current contents, and out needs at least getTotalMessageSize bytes free.
	 */
	private void serialize(EnhancedByteBuffer out) throws IOException
	{
	    out.order(ByteOrder.LITTLE_ENDIAN);
		out.putUint32(mIdentifier);
		out.putUint16(mCrc);
		out.putUint8(mVersion);
		out.putUint8(mType);
		out.putUint8(mAckRequest);
		out.putUint8(mSequenceNumber);
		out.putUint16(mContents.getSize());
		mContents.serialize(out);


	}
}
