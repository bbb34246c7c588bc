package kd.bos.flydb.jdbc.client.transfer;

import java.io.Closeable;
import java.nio.charset.Charset;

/**
 * Collects the payload of one packet, which is sent when the writer is closed.
 */
public interface Writer extends Closeable {

    void writeByte(int value);

    void writeBytes(byte[] bytes);

    void writeStringNullEnd(String value, Charset charset);
}
