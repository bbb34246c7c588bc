/*
 * Encodes the login: a type byte, a sequence byte, the user, a 32-byte scrambled password, then
 * account, database and schema as null-terminated strings, and the charset id. The scramble is
 * SHA-256 over the password bytes followed by the salt, so the salt must be the one from the same
 * handshake's ack. WebServerStub finds that salt by the sequence byte.
 */
package kd.bos.flydb.jdbc.packet.client;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.flydb.jdbc.client.Context;
import kd.bos.flydb.jdbc.client.context.BaseContext;
import kd.bos.flydb.jdbc.client.transfer.Writer;
import kd.bos.flydb.jdbc.packet.ClientPacket;

/**
 * The login. The password is never sent: only SHA-256 of its bytes followed by the salt.
 * Strings are encoded in the session's charset.
 */
public class HandShakeResponsePacket implements ClientPacket {

    private final String user;
    private final String password;
    private final String account;
    private final String database;
    private final String schema;
    private final byte charsetId;
    private final byte[] salt;
    private final int sequenceId;

    public HandShakeResponsePacket(String user, String password, String account, String database,
                                   String schema, byte charsetId, byte[] salt, int sequenceId) {
        this.user = user;
        this.password = password;
        this.account = account;
        this.database = database;
        this.schema = schema;
        this.charsetId = charsetId;
        this.salt = salt;
        this.sequenceId = sequenceId;
    }

    @Override
    public void encode(Writer writer, Context context) {
        // The context must be a BaseContext, or this cast throws ClassCastException; its charset
        // encodes both the strings and the password before hashing.
        Charset charset = ((BaseContext) context).getCharset();
        writer.writeByte(0x02);
        writer.writeByte(sequenceId);
        writer.writeStringNullEnd(user, charset);
        // The digest has no length prefix; a reader takes its fixed 32 bytes before the account
        // string.
        writer.writeBytes(scramble(password.getBytes(charset)));
        writer.writeStringNullEnd(account, charset);
        writer.writeStringNullEnd(database, charset);
        writer.writeStringNullEnd(schema, charset);
        writer.writeByte(charsetId);
    }

    private byte[] scramble(byte[] passwordBytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(passwordBytes);
            return digest.digest(salt);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
