/*
 * Stand-in for the database web server, which cannot be had here: the handshake with a fresh salt,
 * the login check of the user and the scrambled password, and the session with its cookie, csrf
 * token and account id. Start: java stubs/WebServerStub.java PORT USER PASSWORD
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WebServerStub {

    static final int SERVER_STATUS = 2;
    static final AtomicInteger COUNTER = new AtomicInteger();
    /** salt of each handshake, under the sequence id its ack carried */
    static final Map<Byte, byte[]> SALTS = new ConcurrentHashMap<>();
    /** session cookie to {connection id, account id, csrf token} */
    static final Map<String, String[]> SESSIONS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        String user = args[1];
        byte[] password = args[2].getBytes(StandardCharsets.UTF_8);
        // one request at a time: HttpServer's default executor is its single dispatcher thread
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/flyweb/authorize.do", exchange -> {
            ByteBuffer in = readPacket(exchange);
            if (in.get() == 0x01) {
                byte sequenceId = (byte) COUNTER.incrementAndGet();
                byte[] salt = new byte[20];
                new SecureRandom().nextBytes(salt);
                SALTS.put(sequenceId, salt);
                reply(exchange, (byte) 0x0a, sequenceId, "stub-1.0", salt, (byte) 1, SERVER_STATUS);
                return;
            }
            byte[] salt = SALTS.remove(in.get());
            String name = string(in);
            byte[] scramble = new byte[32];
            in.get(scramble);
            String account = string(in);
            sha256.reset();
            sha256.update(password);
            if (salt == null || !name.equals(user) || !MessageDigest.isEqual(scramble, sha256.digest(salt))) {
                reply(exchange, (byte) 0xff, (byte) 0, 1045, "Access denied for user '" + name + "'");
                return;
            }
            String[] session = {String.valueOf(COUNTER.incrementAndGet()), account, UUID.randomUUID().toString()};
            String cookie = UUID.randomUUID().toString();
            SESSIONS.put(cookie, session);
            exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + cookie);
            exchange.getResponseHeaders().add("kd-csrf-token", session[2]);
            replyOk(exchange, session);
        });
        server.createContext("/flyweb/handlePacket.do", exchange -> {
            readPacket(exchange);
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            String[] session = SESSIONS.get(cookie.replaceFirst("^SESSION=", ""));
            if (session != null && session[1].equals(exchange.getRequestHeaders().getFirst("accountId"))
                    && session[2].equals(exchange.getRequestHeaders().getFirst("kd-csrf-token"))) {
                replyOk(exchange, session);
            } else {
                reply(exchange, (byte) 0xff, (byte) 0, 1, "Not logged in");
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static String string(ByteBuffer in) {
        int start = in.position();
        while (in.get() != 0) {
            // up to and past the null
        }
        return new String(in.array(), start, in.position() - start - 1, StandardCharsets.UTF_8);
    }

    /** Reads the request body's one packet: length, sequence byte, payload. */
    static ByteBuffer readPacket(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        byte[] payload = new byte[in.readInt()];
        in.readByte();
        in.readFully(payload);
        return ByteBuffer.wrap(payload);
    }

    static void replyOk(HttpExchange exchange, String[] session) throws IOException {
        reply(exchange, (byte) 0x01, (byte) 0, 0L, SERVER_STATUS, 0, session[0], session[1]);
    }

    /** Sends one packet of the fields in order: Byte, Integer, Long, a null-terminated String, byte[]. */
    static void reply(HttpExchange exchange, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object field : fields) {
            if (field instanceof Byte) {
                out.writeByte((Byte) field);
            } else if (field instanceof Integer) {
                out.writeInt((Integer) field);
            } else if (field instanceof Long) {
                out.writeLong((Long) field);
            } else if (field instanceof String) {
                out.write(((String) field).getBytes(StandardCharsets.UTF_8));
                out.writeByte(0);
            } else {
                out.write((byte[]) field);
            }
        }
        exchange.sendResponseHeaders(200, bytes.size() + 5);
        out = new DataOutputStream(exchange.getResponseBody());
        out.writeInt(bytes.size());
        // the client numbers each request 0, so the reply is 1
        out.writeByte(1);
        bytes.writeTo(out);
        out.close();
    }
}
