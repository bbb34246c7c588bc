package kd.bos.flydb.jdbc.exception;

/**
 * Errors the client finds itself, with their messages.
 */
public enum ErrorCode {

    ClientError_ServerUnavailable("Server unavailable");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
