package kd.bos.flydb.jdbc.client.transfer;

import java.io.Closeable;
import java.io.IOException;

import kd.bos.flydb.jdbc.client.transfer.bytebuf.ReadableByteBuf;

/**
 * Reads the packets of one reply.
 */
public interface Reader extends Closeable {

    /**
     * @param reUsable whether the buffer may be shared with the next read; the HTTP reader
     *                 always returns a buffer of its own
     */
    ReadableByteBuf readPacket(boolean reUsable) throws IOException;
}
