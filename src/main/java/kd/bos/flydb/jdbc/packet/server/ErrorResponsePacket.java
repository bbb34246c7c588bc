package kd.bos.flydb.jdbc.packet.server;

import kd.bos.flydb.jdbc.client.transfer.bytebuf.ReadableByteBuf;

/**
 * error response: 0xff, sequence id byte, int error code, message.
 */
public final class ErrorResponsePacket extends AbstractServerPacket {

    private final int errorCode;

    private final String message;

    private ErrorResponsePacket(int sequenceId, int errorCode, String message) {
        super(sequenceId);
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Decodes after the caller has consumed the 0xff byte.
     */
    public static ErrorResponsePacket decode(ReadableByteBuf readableByteBuf) {
        return new ErrorResponsePacket(readableByteBuf.readByte(), readableByteBuf.readInt(),
                readableByteBuf.readStringNullEnd());
    }

    /**
     * Skips the 0xff byte first, for a caller that only peeked at it.
     */
    public static ErrorResponsePacket decodeWithSkip(ReadableByteBuf readableByteBuf) {
        readableByteBuf.readByte();
        return decode(readableByteBuf);
    }
}
