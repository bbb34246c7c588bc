/*
 * Opens a channel, prints the session it holds and sends one packet in it.
 * Run: java -cp target/classes examples/OpenChannel.java DOMAIN_URL USER PASSWORD ACCOUNT
 */
import java.util.Properties;

import kd.bos.flydb.jdbc.Configuration;
import kd.bos.flydb.jdbc.client.bean.SequenceInt;
import kd.bos.flydb.jdbc.client.context.BaseContext;
import kd.bos.flydb.jdbc.client.transfer.Reader;
import kd.bos.flydb.jdbc.client.transfer.Writer;
import kd.bos.flydb.jdbc.client.transfer.bytebuf.ReadableByteBuf;
import kd.bos.flydb.jdbc.client.transfer.http.HttpChannel;
import kd.bos.flydb.jdbc.exception.ServerSideException;
import kd.bos.flydb.jdbc.packet.server.ErrorResponsePacket;
import kd.bos.flydb.jdbc.packet.server.LoginResponsePacket;

public class OpenChannel {

    /**
     * Expects four arguments in order; fewer throw ArrayIndexOutOfBoundsException before anything
     * connects.
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // Keys must match the names Configuration reads. Database and schema stay unset and so
        // read as empty strings, and the packet limit and timeout take their defaults.
        properties.setProperty("domainUrl", args[0]);
        properties.setProperty("user", args[1]);
        properties.setProperty("password", args[2]);
        properties.setProperty("account", args[3]);
        BaseContext context = new BaseContext();
        HttpChannel channel = new HttpChannel(new Configuration(properties), context);
        try {
            // A refused login surfaces as ServerSideException carrying the server's message and
            // ends the run; an IOException propagates out of main.
            channel.open();
        } catch (ServerSideException e) {
            System.out.println("Login refused: " + e.getMessage());
            return;
        }
        // The context is filled during open, so this print must come after it.
        System.out.println("server version " + context.getServerVersion() + ", charset " + context.getCharset()
                + ", connection id " + context.getConnectionId() + ", account id " + context.getAccountId()
                + ", server status " + context.getServerStatus());

        // Any packet in the logged-in session is answered for the connection it belongs to.
        SequenceInt sequence = new SequenceInt();
        // Closing the writer is what sends the packet: the payload goes out with sequence 0, and
        // the shared counter moves to 1.
        try (Writer writer = channel.writer(sequence)) {
            writer.writeByte(0x0e);
        }
        // Reading the reply overwrites the counter with the sequence byte the server sent.
        try (Reader reader = channel.reader(sequence)) {
            ReadableByteBuf reply = reader.readPacket(true);
            // Both decoders expect the leading marker byte already consumed, which is why readByte
            // runs first; 0xff marks an error reply.
            System.out.println(reply.readByte() == (byte) 0xff
                    ? "Packet refused: " + ErrorResponsePacket.decode(reply).getMessage()
                    : "Packet answered for connection " + LoginResponsePacket.decode(reply).getConnectionId());
        }
        channel.close();
    }
}
