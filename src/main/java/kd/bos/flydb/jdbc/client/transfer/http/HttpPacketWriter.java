/*
 * Buffers a payload in memory and, on close, frames it with its length and sequence byte and
 * writes it to the stream in one go. Nothing reaches the stream before close, so the size check
 * can refuse an oversized packet before any byte is sent. Close also closes the underlying stream,
 * so a writer carries one packet.
 */
package kd.bos.flydb.jdbc.client.transfer.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import kd.bos.flydb.jdbc.client.bean.SequenceInt;
import kd.bos.flydb.jdbc.client.transfer.Writer;

/**
 * Collects a payload and, when closed, sends it as a request body: a 4-byte payload length, the
 * sequence byte, then the payload.
 */
public class HttpPacketWriter implements Writer {

    private final OutputStream outputStream;

    private final SequenceInt sequenceInt;

    private final int maxAllowedPacket;

    private final ByteArrayOutputStream payload = new ByteArrayOutputStream();

    public HttpPacketWriter(OutputStream outputStream, SequenceInt sequenceInt, int maxAllowedPacket) {
        this.outputStream = outputStream;
        this.sequenceInt = sequenceInt;
        this.maxAllowedPacket = maxAllowedPacket;
    }

    @Override
    public void writeByte(int value) {
        // Keeps only the low 8 bits, as ByteArrayOutputStream does: 0x1ff is stored as 0xff.
        payload.write(value);
    }

    @Override
    public void writeBytes(byte[] bytes) {
        payload.write(bytes, 0, bytes.length);
    }

    @Override
    public void writeStringNullEnd(String value, Charset charset) {
        // The encoded value should hold no zero byte, since a reader ends the string at the first
        // one.
        writeBytes(value.getBytes(charset));
        payload.write(0);
    }

    @Override
    public void close() throws IOException {
        // A payload exactly maxAllowedPacket long is still sent; with a limit of 1024, only 1025
        // bytes or more throw.
        if (payload.size() > maxAllowedPacket) {
            throw new IOException("Packet of " + payload.size() + " bytes is longer than maxAllowedPacket "
                    + maxAllowedPacket);
        }
        DataOutputStream out = new DataOutputStream(outputStream);
        out.writeInt(payload.size());
        // Sends the current count and then increments it; only the low 8 bits go out, so a count
        // of 256 is sent as 0.
        out.writeByte(sequenceInt.getAndIncrement());
        payload.writeTo(out);
        out.close();
    }
}
