package kd.bos.flydb.jdbc.client.transfer.bytebuf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A packet's payload, read from the front. Numbers are big-endian, strings UTF-8 and
 * null-terminated.
 */
public class ReadableByteBuf {

    private final ByteBuffer buf;

    public ReadableByteBuf(byte[] bytes) {
        this.buf = ByteBuffer.wrap(bytes);
    }

    /**
     * Returns the next byte without moving past it.
     */
    public byte getByte() {
        return buf.get(buf.position());
    }

    public byte readByte() {
        return buf.get();
    }

    public int readInt() {
        return buf.getInt();
    }

    public long readLong() {
        return buf.getLong();
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        buf.get(bytes);
        return bytes;
    }

    public String readStringNullEnd() {
        int start = buf.position();
        while (buf.get() != 0) {
            // up to and past the terminating null
        }
        return new String(buf.array(), start, buf.position() - start - 1, StandardCharsets.UTF_8);
    }
}
