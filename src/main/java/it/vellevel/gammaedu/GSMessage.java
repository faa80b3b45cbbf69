package it.vellevel.gammaedu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A message to or from the detector. Types from the app: 1 connect, 10 HV on, 11 HV off,
 * 12 start ("runName;seconds"), 13 stop, 14 poll, 19 stop and disconnect. Types from the
 * detector: 16 idle, 15 acquiring, 17 calculating, 18 done, with ';'-separated payloads as
 * Acquisition reads them.
 * On the wire: the type as one byte, the payload's UTF-8 byte length as a 4-byte big-endian int,
 * then the payload in UTF-8.
 */
public class GSMessage {
    private final int type;
    private final String payload;

    /**
     * length is the sender's count of the payload; the frame carries the payload's byte length.
     */
    public GSMessage(int type, int length, String payload) {
        this.type = type;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * The spectrum token carries the counts of each bin separated by ','.
     */
    public static int[] deserializeSpectrum(String spectrum) {
        String[] toks = spectrum.split(",");
        int[] bins = new int[toks.length];
        for (int i = 0; i < toks.length; i++) {
            bins[i] = Integer.parseInt(toks[i]);
        }
        return bins;
    }

    public void writeTo(OutputStream out) throws IOException {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(type);
        data.writeInt(bytes.length);
        data.write(bytes);
        data.flush();
    }

    /**
     * Blocks until a whole frame has been read; throws EOFException when the stream ends first.
     */
    public static GSMessage readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int type = data.readUnsignedByte();
        byte[] bytes = new byte[data.readInt()];
        data.readFully(bytes);
        return new GSMessage(type, bytes.length, new String(bytes, StandardCharsets.UTF_8));
    }
}
