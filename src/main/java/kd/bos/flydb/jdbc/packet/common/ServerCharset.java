/*
 * Maps the charset id the server sends to a Java Charset: 1 is UTF-8, 2 is GBK, and any other id
 * throws IllegalArgumentException.
 */
package kd.bos.flydb.jdbc.packet.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charsets the server names by id.
 */
public final class ServerCharset {

    public static Charset getCharsetById(byte charsetId) {
        switch (charsetId) {
            case 1:
                return StandardCharsets.UTF_8;
            case 2:
                return Charset.forName("GBK");
            default:
                throw new IllegalArgumentException("Unknown charset id " + charsetId);
        }
    }
}
