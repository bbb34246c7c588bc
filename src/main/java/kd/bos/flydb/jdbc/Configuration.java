package kd.bos.flydb.jdbc;

import java.util.Properties;

/**
 * Connection settings, read from properties whose keys are named after the getters
 * (domainUrl, user, password, account, database, schema, maxAllowedPacket, connectTimeout).
 * An unset string reads as "".
 */
public class Configuration {

    private final Properties properties;

    public Configuration(Properties properties) {
        this.properties = properties;
    }

    private String get(String key) {
        return properties.getProperty(key, "");
    }

    public String getDomainUrl() {
        return get("domainUrl");
    }

    public String getUser() {
        return get("user");
    }

    public String getPassword() {
        return get("password");
    }

    public String getAccount() {
        return get("account");
    }

    public String getDatabase() {
        return get("database");
    }

    public String getSchema() {
        return get("schema");
    }

    /**
     * Largest payload a writer may send, 16 MiB unless set.
     */
    public int getMaxAllowedPacket() {
        return Integer.parseInt(properties.getProperty("maxAllowedPacket", "16777216"));
    }

    /**
     * Connect timeout in milliseconds, 10 seconds unless set.
     */
    public int getConnectTimeout() {
        return Integer.parseInt(properties.getProperty("connectTimeout", "10000"));
    }
}
