/*
 * Runs the server's bootstrapper as its command line would. The first test does a forced setup
 * from a defaults file written to a temporary file; the second test also starts the server with no
 * arguments. The checks read the written configuration back, both as raw properties and through
 * ServerConfigFile, and probe the started server over HTTP on a port found free beforehand.
 */
package com.torrotro.xlrelease;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;

import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class XLReleaseBootstrapperTest {

    /**
     * Relative to the working directory, where setup writes the configuration that the checks
     * read.
     */
    private static final File CONF_FILE = new File("conf/xl-release-server.conf");

    @Test
    public void reinitializeWritesAConfigurationWithAnEncryptedAdminPassword() throws IOException {
        File repository = new File("repository");
        repository.mkdirs();
        int port = freePort();

        // -reinitialize with -force is expected to remove the repository directory made above,
        // which the last assertion checks.
        XLReleaseBootstrapper.main(new String[]{"-setup", "-reinitialize", "-force", "-defaults", defaults(port, "s3cret")});

        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(CONF_FILE)) {
            stored.load(in);
        }
        assertTrue(stored.getProperty("admin.password").startsWith("{aes}"));
        assertFalse(stored.getProperty("admin.password").contains("s3cret"));
        ServerConfiguration loaded = new ServerConfigFile(CONF_FILE).loadConfig();
        assertEquals("s3cret", loaded.getAdminPassword());
        assertEquals(port, loaded.getHttpPort());
        assertEquals("127.0.0.1", loaded.getHttpBindAddress());
        // The defaults file does not set 150, so this value comes from the server's own default.
        assertEquals(150, loaded.getMaxThreads());
        assertFalse(repository.exists());
    }

    @Test
    public void startedServerAnswersHttpRequests() throws IOException {
        int port = freePort();
        XLReleaseBootstrapper.main(new String[]{"-setup", "-reinitialize", "-force", "-defaults", defaults(port, "admin")});

        XLReleaseBootstrapper.main(new String[0]);

        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        // A 401 shows that the server answers and asks for a login on the root path.
        assertEquals(401, connection.getResponseCode());
    }

    private static String defaults(int port, String adminPassword) throws IOException {
        File defaults = File.createTempFile("defaults", ".properties");
        try (Writer writer = new FileWriter(defaults)) {
            writer.write("http.bind.address=127.0.0.1\nhttp.port=" + port + "\nadmin.password=" + adminPassword + "\n");
        }
        return defaults.getPath();
    }

    /**
     * Binding port 0 lets the system choose a free port, which is read and then released for the
     * server to use.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
