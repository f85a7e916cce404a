// Stands in for the maker's library: the settings of the server configuration file (conf/xl-release-server.conf).
package com.torrotro.deployit;

import java.util.Properties;

import com.torrotro.deployit.util.PasswordEncrypter;

public class ServerConfiguration {

    static final String HTTP_PORT = "http.port";
    static final String HTTP_BIND_ADDRESS = "http.bind.address";
    static final String HTTP_CONTEXT_ROOT = "http.context.root";
    static final String SERVER_URL = "server.url";
    static final String THREADS_MIN = "threads.min";
    static final String THREADS_MAX = "threads.max";
    static final String SSL = "ssl";
    static final String MUTUAL_SSL = "ssl.mutual";
    static final String KEYSTORE_PATH = "keystore.path";
    static final String KEYSTORE_PASSWORD = "keystore.password";
    static final String KEYSTORE_KEY_PASSWORD = "keystore.keypassword";
    static final String TRUSTSTORE_PATH = "truststore.path";
    static final String TRUSTSTORE_PASSWORD = "truststore.password";
    static final String ADMIN_PASSWORD = "admin.password";
    static final String REPOSITORY_KEYSTORE_PASSWORD = "repository.keystore.password";
    static final String[] PASSWORD_KEYS = {KEYSTORE_PASSWORD, KEYSTORE_KEY_PASSWORD, TRUSTSTORE_PASSWORD, ADMIN_PASSWORD};

    private static ServerConfiguration instance;

    private final Properties values = new Properties();
    private boolean newConfiguration = true;
    private boolean dirty;

    public ServerConfiguration() {
        setDefaults();
    }

    public static ServerConfiguration getInstance() {
        return instance;
    }

    public static void setInstance(ServerConfiguration configuration) {
        instance = configuration;
    }

    public void setDefaults() {
        setHttpPort(5516);
        setHttpBindAddress("0.0.0.0");
        setWebContextRoot("/");
        setMinThreads(30);
        setMaxThreads(150);
        setSsl(false);
        setMutualSsl(false);
        setAdminPassword("admin");
    }

    /** Takes every key of the given properties; passwords among them are kept as given, encrypted or not. */
    public void load(Properties properties) {
        properties.stringPropertyNames().forEach(key -> values.setProperty(key, properties.getProperty(key)));
    }

    /** Decrypts the stored passwords; a password stored in plain text marks the configuration for saving it encrypted. */
    public void loadEncryptedPasswords() {
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        for (String key : PASSWORD_KEYS) {
            String value = values.getProperty(key);
            if (value != null) {
                dirty |= !encrypter.isEncrypted(value);
                values.setProperty(key, encrypter.ensureDecrypted(value));
            }
        }
    }

    Properties toProperties(boolean encryptPasswords) {
        Properties properties = new Properties();
        properties.putAll(values);
        if (encryptPasswords) {
            for (String key : PASSWORD_KEYS) {
                if (properties.getProperty(key) != null) {
                    properties.setProperty(key, PasswordEncrypter.getInstance().ensureEncrypted(properties.getProperty(key)));
                }
            }
        }
        return properties;
    }

    void loaded() {
        newConfiguration = false;
    }

    boolean isDirty() {
        return dirty;
    }

    void saved() {
        dirty = false;
    }

    public boolean isNewConfiguration() {
        return newConfiguration;
    }

    public String getDerivedServerUrl() {
        String host = "0.0.0.0".equals(getHttpBindAddress()) || getHttpBindAddress() == null ? "localhost" : getHttpBindAddress();
        String contextRoot = getWebContextRoot() == null ? "/" : getWebContextRoot();
        return (isSsl() ? "https" : "http") + "://" + host + ":" + getHttpPort() + contextRoot + (contextRoot.endsWith("/") ? "" : "/");
    }

    public String getServerUrl() {
        String url = values.getProperty(SERVER_URL);
        return url == null || url.isEmpty() ? getDerivedServerUrl() : url;
    }

    public void setServerUrl(String serverUrl) {
        set(SERVER_URL, serverUrl);
    }

    public int getHttpPort() {
        return getInt(HTTP_PORT);
    }

    public void setHttpPort(int httpPort) {
        set(HTTP_PORT, String.valueOf(httpPort));
    }

    public String getHttpBindAddress() {
        return values.getProperty(HTTP_BIND_ADDRESS);
    }

    public void setHttpBindAddress(String httpBindAddress) {
        set(HTTP_BIND_ADDRESS, httpBindAddress);
    }

    public String getWebContextRoot() {
        return values.getProperty(HTTP_CONTEXT_ROOT, "/");
    }

    public void setWebContextRoot(String webContextRoot) {
        set(HTTP_CONTEXT_ROOT, webContextRoot);
    }

    public int getMinThreads() {
        return getInt(THREADS_MIN);
    }

    public void setMinThreads(int minThreads) {
        set(THREADS_MIN, String.valueOf(minThreads));
    }

    public int getMaxThreads() {
        return getInt(THREADS_MAX);
    }

    public void setMaxThreads(int maxThreads) {
        set(THREADS_MAX, String.valueOf(maxThreads));
    }

    public boolean isSsl() {
        return Boolean.parseBoolean(values.getProperty(SSL));
    }

    public void setSsl(boolean ssl) {
        set(SSL, String.valueOf(ssl));
    }

    public boolean isMutualSsl() {
        return Boolean.parseBoolean(values.getProperty(MUTUAL_SSL));
    }

    public void setMutualSsl(boolean mutualSsl) {
        set(MUTUAL_SSL, String.valueOf(mutualSsl));
    }

    public String getKeyStorePath() {
        return values.getProperty(KEYSTORE_PATH);
    }

    public void setKeyStorePath(String keyStorePath) {
        set(KEYSTORE_PATH, keyStorePath);
    }

    public String getKeyStorePassword() {
        return values.getProperty(KEYSTORE_PASSWORD);
    }

    public void setKeyStorePassword(String keyStorePassword) {
        set(KEYSTORE_PASSWORD, keyStorePassword);
    }

    public String getKeyStoreKeyPassword() {
        return values.getProperty(KEYSTORE_KEY_PASSWORD);
    }

    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        set(KEYSTORE_KEY_PASSWORD, keyStoreKeyPassword);
    }

    public String getTrustStorePath() {
        return values.getProperty(TRUSTSTORE_PATH);
    }

    public void setTrustStorePath(String trustStorePath) {
        set(TRUSTSTORE_PATH, trustStorePath);
    }

    public String getTrustStorePassword() {
        return values.getProperty(TRUSTSTORE_PASSWORD);
    }

    public void setTrustStorePassword(String trustStorePassword) {
        set(TRUSTSTORE_PASSWORD, trustStorePassword);
    }

    public String getAdminPassword() {
        return values.getProperty(ADMIN_PASSWORD);
    }

    public void setAdminPassword(String adminPassword) {
        set(ADMIN_PASSWORD, adminPassword);
    }

    public String getRepositoryKeyStorePassword() {
        return values.getProperty(REPOSITORY_KEYSTORE_PASSWORD);
    }

    private int getInt(String key) {
        String value = values.getProperty(key);
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    private void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }
}
