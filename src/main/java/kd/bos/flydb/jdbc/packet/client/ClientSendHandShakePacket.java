package kd.bos.flydb.jdbc.packet.client;

import kd.bos.flydb.jdbc.client.Context;
import kd.bos.flydb.jdbc.client.transfer.Writer;
import kd.bos.flydb.jdbc.packet.ClientPacket;

/**
 * Opens the handshake; the server answers with its version, salt and charset.
 */
public class ClientSendHandShakePacket implements ClientPacket {

    @Override
    public void encode(Writer writer, Context context) {
        writer.writeByte(0x01);
    }
}
