package kd.bos.flydb.jdbc.packet.server;

/**
 * A packet the server sends, with the sequence id it carries.
 */
public abstract class AbstractServerPacket {

    private final int sequenceId;

    protected AbstractServerPacket(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    public int getSequenceId() {
        return sequenceId;
    }
}
