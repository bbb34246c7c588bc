/*
 * Decodes the server's reply to the handshake request into the server version plus the values the
 * login needs: the salt for the password scramble, the charset id and the server status.
 */
package kd.bos.flydb.jdbc.packet.server;

import kd.bos.flydb.jdbc.client.transfer.bytebuf.ReadableByteBuf;

/**
 * handshake ack: protocol version byte, sequence id byte, server version, 20 bytes salt,
 * charset id byte, int server status.
 */
public final class HandShakeAckPacket extends AbstractServerPacket {

    private final String serverVersion;

    private final byte[] salt;

    private final byte charsetId;

    private final int serverStatus;

    private HandShakeAckPacket(int sequenceId, String serverVersion, byte[] salt, byte charsetId,
                               int serverStatus) {
        super(sequenceId);
        this.serverVersion = serverVersion;
        this.salt = salt;
        this.charsetId = charsetId;
        this.serverStatus = serverStatus;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public byte[] getSalt() {
        return salt;
    }

    public byte getCharsetId() {
        return charsetId;
    }

    public int getServerStatus() {
        return serverStatus;
    }

    public static HandShakeAckPacket decode(ReadableByteBuf readableByteBuf) {
        // protocol version
        readableByteBuf.readByte();
        // Java evaluates arguments left to right, so the reads run in wire order. The salt is a
        // fixed 20 bytes, and the sequence byte is sign-extended, so 0x90 becomes -112.
        return new HandShakeAckPacket(readableByteBuf.readByte(), readableByteBuf.readStringNullEnd(),
                readableByteBuf.readBytes(20), readableByteBuf.readByte(), readableByteBuf.readInt());
    }
}
