package kd.bos.flydb.jdbc.exception;

import java.sql.SQLException;

/**
 * An error the server replied with: its message and its error code.
 */
public class ServerSideException extends SQLException {

    public ServerSideException(String message, int errorCode) {
        super(message, null, errorCode);
    }
}
