/*
 * Decodes the server's successful login reply into an immutable packet. decode reads the fields
 * through a private builder in a fixed order: a sequence-id byte, a long affected-rows count, int
 * status flags, int warnings, then two null-terminated strings for the connection id and the
 * account id. HttpChannel.open reads the response-code byte first, then calls decode and uses the
 * status, connection id and account id.
 */
package kd.bos.flydb.jdbc.packet.server;

import kd.bos.flydb.jdbc.client.transfer.bytebuf.ReadableByteBuf;

/**
 * ok response.
 */
public final class LoginResponsePacket extends AbstractServerPacket {

    private final long affectedRows;

    /**
     * Filled by the builder's statusFlags setter.
     */
    private final int serverStatus;

    private final int warnings;
    private final String connectionId;
    private final String accountId;

    public LoginResponsePacket(Builder builder) {
        // The sequence id goes to the superclass; the other fields are copied from the builder.
        super(builder.sequenceId);
        this.affectedRows = builder.affectedRows;
        this.serverStatus = builder.serverStatus;
        this.warnings = builder.warnings;
        this.connectionId = builder.connectionId;
        this.accountId = builder.accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public int getServerStatus() {
        return serverStatus;
    }

    public int getWarnings() {
        return warnings;
    }

    public long getAffectedRows() {
        return affectedRows;
    }

    /**
     * Private, so within this file decode is the only place that creates a builder.
     */
    private static Builder builder() {
        return new Builder();
    }

    /**
     * decode.
     * @param readableByteBuf buffer
     * @return ok packet
     */
    public static LoginResponsePacket decode(ReadableByteBuf readableByteBuf) {
        // The call order must match the reply's byte layout, because reordering any read shifts
        // every read after it. The buffer must already be past the response-code byte.
        return
                builder()
                        .sequenceId(readableByteBuf.readByte())
                        .affectedRows(readableByteBuf.readLong())
                        .statusFlags(readableByteBuf.readInt())
                        .warnings(readableByteBuf.readInt())
                        .connectionId(readableByteBuf.readStringNullEnd())
                        .accountId(readableByteBuf.readStringNullEnd())
                        .build();
    }

    /**
     * A mutable staging object. Any field whose setter is not called keeps its Java default of 0
     * or null, although decode calls every setter.
     */
    private static class Builder {

        private int sequenceId;

        private long affectedRows;

        private int serverStatus;

        private int warnings;

        private String connectionId;

        private String accountId;

        public Builder sequenceId(final int sequenceId) {
            this.sequenceId = sequenceId;
            return this;
        }

        public Builder affectedRows(final long affectedRows) {
            this.affectedRows = affectedRows;
            return this;
        }

        /**
         * Stores the value into serverStatus despite the setter's name.
         */
        public Builder statusFlags(final int statusFlags) {
            this.serverStatus = statusFlags;
            return this;
        }

        public Builder warnings(final int warnings) {
            this.warnings = warnings;
            return this;
        }

        public Builder connectionId(final String connectionId) {
            this.connectionId = connectionId;
            return this;
        }

        public Builder accountId(final String accountId) {
            this.accountId = accountId;
            return this;
        }

        public LoginResponsePacket build() {
            return new LoginResponsePacket(this);
        }
    }
}
