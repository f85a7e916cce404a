// Stands in for the maker's library: reads and writes the server configuration file as Java properties, passwords encrypted.
package com.torrotro.deployit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ServerConfigFile {

    private final File file;

    public ServerConfigFile(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public String getName() {
        return file.getName();
    }

    public ServerConfiguration loadConfig() {
        return loadConfig(true, true);
    }

    /**
     * @param decryptPasswords whether the stored passwords are decrypted now; the password encryption key must be initialized then.
     * @param mustExist        whether a missing file is an error rather than an empty configuration.
     */
    public ServerConfiguration loadConfig(boolean decryptPasswords, boolean mustExist) {
        if (mustExist && !exists()) {
            throw new IllegalStateException("Configuration file " + file + " does not exist");
        }
        ServerConfiguration configuration = new ServerConfiguration();
        if (exists()) {
            configuration.load(read());
            configuration.loaded();
        }
        if (decryptPasswords) {
            configuration.loadEncryptedPasswords();
        }
        return configuration;
    }

    public void readIntoConfiguration(ServerConfiguration configuration) {
        configuration.load(read());
        configuration.loaded();
        configuration.loadEncryptedPasswords();
    }

    public void writeConfiguration(ServerConfiguration configuration) {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            configuration.toProperties(true).store(out, "Server configuration");
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
        configuration.saved();
    }

    public void saveDirtyConfiguration(ServerConfiguration configuration) {
        if (configuration.isDirty()) {
            writeConfiguration(configuration);
        }
    }

    private Properties read() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
        return properties;
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
