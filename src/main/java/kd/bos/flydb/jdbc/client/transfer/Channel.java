package kd.bos.flydb.jdbc.client.transfer;

import java.io.IOException;

import kd.bos.flydb.jdbc.client.bean.SequenceInt;
import kd.bos.flydb.jdbc.exception.ServerSideException;

/**
 * A connection to the server that carries packets once it is open.
 */
public interface Channel {

    void open() throws IOException, ServerSideException;

    Reader reader(SequenceInt sequenceInt) throws IOException;

    Writer writer(SequenceInt sequenceInt) throws IOException;

    void close() throws IOException;
}
