/*
 * Checks ZeoMessage framing. A TimeReportMessage that is built and finalized must parse back with
 * the same type, sequence number 7 and size. A 4-byte buffer must report just the header size
 * without moving its position. An unmapped type must give no content. One flipped bit must make
 * parsing throw.
 */
package com.melmevo.android.headband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.melmevo.zeo.utility.EnhancedByteBuffer;

public class ZeoMessageTest {

    private static byte[] timeReport() throws Exception {
        return new ZeoMessage(new TimeReportMessage((short) 7)).finalizeMessage().toBytes();
    }

    @Test
    public void builtMessageParsesBack() throws Exception {
        byte[] bytes = timeReport();
        ZeoMessage parsed = new ZeoMessage(ByteBuffer.wrap(bytes));
        assertEquals(MessageType.getMessageType(new TimeReportMessage((short) 7)), parsed.getType());
        assertEquals(7, ((TimeReportMessage) parsed.getContents()).mQuerySequenceNumber);
        assertEquals(bytes.length, ZeoMessage.getMessageSize(ByteBuffer.wrap(bytes)));
    }

    @Test
    public void shortHeaderOrUnmappedTypeGivesNoMessage() {
        ByteBuffer shortBuffer = ByteBuffer.wrap(new byte[4]);
        assertEquals(ZeoMessage.HEADER_NBYTES, ZeoMessage.getMessageSize(shortBuffer));
        assertEquals(0, shortBuffer.position());
        assertNull(MessageType.createMessageContent(MessageType.TEST_ANALOG, new EnhancedByteBuffer(ByteBuffer.allocate(0))));
    }

    @Test
    public void corruptedByteIsRejected() throws Exception {
        byte[] bytes = timeReport();
        // XOR with 0x10 flips one bit of the third byte after the header; if the message still
        // parses, fail ends the test.
        bytes[ZeoMessage.HEADER_NBYTES + 2] ^= 0x10;
        try {
            new ZeoMessage(ByteBuffer.wrap(bytes));
            fail("a corrupted message parsed");
        } catch (ZeoMessageParseException expected) {
        }
    }
}
