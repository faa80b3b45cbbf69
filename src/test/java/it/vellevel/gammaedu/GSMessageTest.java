/*
 * Checks GSMessage against raw bytes: two frames are written into one stream and read back in
 * order. A frame cut short must raise EOFException. A spectrum token must parse into its bin
 * counts.
 */
package it.vellevel.gammaedu;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;

public class GSMessageTest {
    @Test
    public void framesTypeByteLengthAndUtf8Payload() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Built with the char count, as dispatchStartMessage does; the frame carries the byte count.
        new GSMessage(12, 9, "però;120").writeTo(out);
        new GSMessage(14, 0, "").writeTo(out);
        byte[] bytes = out.toByteArray();
        // "però;120" is 8 chars but 9 UTF-8 bytes, because ò takes two, so the length reads
        // 0,0,0,9 and the next frame begins at 5 + 9 = 14.
        assertArrayEquals(new byte[]{12, 0, 0, 0, 9}, Arrays.copyOf(bytes, 5));
        assertArrayEquals(new byte[]{14, 0, 0, 0, 0}, Arrays.copyOfRange(bytes, 14, 19));

        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        GSMessage start = GSMessage.readFrom(in);
        assertEquals(12, start.getType());
        assertEquals("però;120", start.getPayload());
        GSMessage poll = GSMessage.readFrom(in);
        assertEquals(14, poll.getType());
        assertEquals("", poll.getPayload());
    }

    @Test(expected = EOFException.class)
    public void aTruncatedFrameFails() throws Exception {
        // The header claims 5 payload bytes but only 2 follow, so readFully reaches the end of the
        // stream.
        GSMessage.readFrom(new ByteArrayInputStream(new byte[]{16, 0, 0, 0, 5, '1', ';'}));
    }

    @Test
    public void deserializesTheSpectrumToken() {
        assertArrayEquals(new int[]{0, 12, 345}, GSMessage.deserializeSpectrum("0,12,345"));
    }
}
