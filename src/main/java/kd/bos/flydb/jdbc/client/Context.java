package kd.bos.flydb.jdbc.client;

import kd.bos.flydb.jdbc.Configuration;

/**
 * Session state shared by the channel and the packets it carries.
 */
public interface Context {

    String getConnectionId();

    int getServerStatus();

    void setServerStatus(int serverStatus);

    Configuration getConfiguration();

    String getVersion();
}
