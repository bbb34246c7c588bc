/*
 * Holds one connection's session state as plain mutable fields, read through the Context interface
 * and written through the setters. HttpChannel.open fills it in two stages: the handshake ack
 * supplies configuration, server version, salt, charset and an initial status, and a successful
 * login then adds the connection id and account id and overwrites the status.
 */
package kd.bos.flydb.jdbc.client.context;

import java.nio.charset.Charset;

import kd.bos.flydb.jdbc.Configuration;
import kd.bos.flydb.jdbc.client.Context;

public class BaseContext implements Context {
    private Configuration configuration;

    private String connectionId;

    private String accountId;

    private String serverVersion;

    private byte[] salt;

    private Charset charset;

    /**
     * Stays 0 until the handshake ack sets it, then is overwritten by the login response status.
     */
    private int serverStatus;

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show through getSalt.
     */
    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public byte[] getSalt() {
        return salt;
    }

    public Charset getCharset() {
        return charset;
    }

    @Override
    public String getConnectionId() {
        return connectionId;
    }

    @Override
    public int getServerStatus() {
        return serverStatus;
    }

    @Override
    public void setServerStatus(int serverStatus) {
        this.serverStatus = serverStatus;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Returns the same field as getServerVersion.
     */
    @Override
    public String getVersion() {
        return serverVersion;
    }

    public String getAccountId() {
        return accountId;
    }
}
