package kd.bos.flydb.jdbc.packet;

import kd.bos.flydb.jdbc.client.Context;
import kd.bos.flydb.jdbc.client.transfer.Writer;

/**
 * A packet the client sends.
 */
public interface ClientPacket {

    void encode(Writer writer, Context context);
}
