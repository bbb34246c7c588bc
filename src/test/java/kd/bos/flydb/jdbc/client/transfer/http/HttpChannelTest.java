/*
 * Runs HttpChannel end to end against WebServerStub, started once as a child process for the whole
 * class. It checks login, a packet in the session, refusal, bad URLs and the size limit. The
 * static server and domainUrl are set in startServer and shared by every test, while each test
 * builds its own channel and context. The last test needs no server: it decodes a hand-built login
 * reply.
 */
package kd.bos.flydb.jdbc.client.transfer.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.flydb.jdbc.Configuration;
import kd.bos.flydb.jdbc.client.bean.SequenceInt;
import kd.bos.flydb.jdbc.client.context.BaseContext;
import kd.bos.flydb.jdbc.client.transfer.Reader;
import kd.bos.flydb.jdbc.client.transfer.Writer;
import kd.bos.flydb.jdbc.client.transfer.bytebuf.ReadableByteBuf;
import kd.bos.flydb.jdbc.exception.ServerSideException;
import kd.bos.flydb.jdbc.packet.server.LoginResponsePacket;

/**
 * Runs HttpChannel against the stand-in server, started as the README starts it.
 */
class HttpChannelTest {

    private static Process server;

    private static String domainUrl;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port. The server prints the chosen port as its first
        // output line, and readLine waits for it, so no test runs before the server listens.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WebServerStub.java",
                "0", "alice", "secret").start();
        domainUrl = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /**
     * User alice and password secret match the server's arguments; the channel is built but not
     * opened.
     */
    private static HttpChannel channel(String domainUrl, String password, String maxAllowedPacket,
                                       BaseContext context) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("domainUrl", domainUrl);
        properties.setProperty("user", "alice");
        properties.setProperty("password", password);
        properties.setProperty("account", "acme");
        properties.setProperty("maxAllowedPacket", maxAllowedPacket);
        return new HttpChannel(new Configuration(properties), context);
    }

    @Test
    void openLogsInAndCarriesPacketsInTheSession() throws Exception {
        BaseContext context = new BaseContext();
        HttpChannel channel = channel(domainUrl, "secret", "1024", context);
        channel.open();
        // These values come from the server: version stub-1.0, charset id 1 mapped to UTF-8, the
        // account echoed from the login, and status 2.
        assertEquals("stub-1.0", context.getServerVersion());
        assertEquals(StandardCharsets.UTF_8, context.getCharset());
        assertEquals("acme", context.getAccountId());
        assertEquals(2, context.getServerStatus());

        SequenceInt sequence = new SequenceInt();
        try (Writer writer = channel.writer(sequence)) {
            writer.writeByte(0x0e);
        }
        try (Reader reader = channel.reader(sequence)) {
            ReadableByteBuf reply = reader.readPacket(true);
            // The first byte 1 marks an answered packet; the rest decodes as a login reply whose
            // connection id must match the one stored in the context at login.
            assertEquals(1, reply.readByte());
            assertEquals(context.getConnectionId(), LoginResponsePacket.decode(reply).getConnectionId());
        }
        channel.close();
    }

    @Test
    void wrongPasswordIsRefusedWithTheServersMessage() {
        ServerSideException e = assertThrows(ServerSideException.class,
                () -> channel(domainUrl, "wrong", "1024", new BaseContext()).open());
        // The server's error message passes through unchanged.
        assertEquals("Access denied for user 'alice'", e.getMessage());
    }

    @Test
    void unservedPathOrMalformedUrlIsAnIOException() {
        assertThrows(IOException.class, () -> channel(domainUrl + "/none", "secret", "1024", new BaseContext()).open());
        // A space in the host makes the URL malformed, and the constructor already throws, before
        // open is reached.
        assertThrows(IOException.class, () -> channel("http://bad host", "secret", "1024", new BaseContext()));
    }

    @Test
    void packetLongerThanMaxAllowedPacketIsNotSent() {
        // Four bytes is below the 32-byte scramble that any login payload carries, so open must
        // fail with IOException.
        assertThrows(IOException.class, () -> channel(domainUrl, "secret", "4", new BaseContext()).open());
    }

    @Test
    void loginReplyDecodesItsFieldsInOrder() {
        // Worked example: 1 sequence byte, 8 for the long, 4 and 4 for the ints, and 8 for c9,
        // acme and their nulls make 25 bytes; 0x90 read as a signed byte is -112.
        ByteBuffer bytes = ByteBuffer.allocate(25).put((byte) 0x90).putLong(7).putInt(3).putInt(1)
                .put("c9\0acme\0".getBytes(StandardCharsets.UTF_8));
        LoginResponsePacket packet = LoginResponsePacket.decode(new ReadableByteBuf(bytes.array()));
        assertEquals(-112, packet.getSequenceId());
        assertEquals(7, packet.getAffectedRows());
        assertEquals(3, packet.getServerStatus());
        assertEquals(1, packet.getWarnings());
        assertEquals("c9", packet.getConnectionId());
        assertEquals("acme", packet.getAccountId());
    }
}
