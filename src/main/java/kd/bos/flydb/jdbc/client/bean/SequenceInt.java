package kd.bos.flydb.jdbc.client.bean;

/**
 * The sequence number of a packet exchange: the writer sends it and counts up, the reader
 * stores the one the server sent.
 */
public class SequenceInt {

    private int value;

    public void set(int value) {
        this.value = value;
    }

    public int getAndIncrement() {
        return value++;
    }
}
