package kd.bos.flydb.jdbc.client.transfer.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.flydb.jdbc.client.bean.SequenceInt;
import kd.bos.flydb.jdbc.client.transfer.Reader;
import kd.bos.flydb.jdbc.client.transfer.bytebuf.ReadableByteBuf;

/**
 * Reads a reply body: a 4-byte payload length, the sequence byte, then the payload.
 */
public class HttpPacketReader implements Reader {

    private final DataInputStream inputStream;

    private final SequenceInt sequenceInt;

    public HttpPacketReader(InputStream inputStream, SequenceInt sequenceInt) {
        this.inputStream = new DataInputStream(inputStream);
        this.sequenceInt = sequenceInt;
    }

    /**
     * Reads the whole packet into memory, so the buffer outlives the closed stream.
     */
    @Override
    public ReadableByteBuf readPacket(boolean reUsable) throws IOException {
        byte[] payload = new byte[inputStream.readInt()];
        sequenceInt.set(inputStream.readByte());
        inputStream.readFully(payload);
        return new ReadableByteBuf(payload);
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
