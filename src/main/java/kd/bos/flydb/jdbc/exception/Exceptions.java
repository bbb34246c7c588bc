/*
 * Turns a server's error reply into a ServerSideException that keeps its message and error code,
 * and turns a client-side ErrorCode into an IOException with its message.
 */
package kd.bos.flydb.jdbc.exception;

import java.io.IOException;

import kd.bos.flydb.jdbc.packet.server.ErrorResponsePacket;

/**
 * Builds the exceptions the client throws.
 */
public final class Exceptions {

    public static ServerSideException newServerSideException(ErrorResponsePacket errorResponse) {
        return new ServerSideException(errorResponse.getMessage(), errorResponse.getErrorCode());
    }

    public static IOException newIOException(ErrorCode errorCode) {
        return new IOException(errorCode.getMessage());
    }
}
