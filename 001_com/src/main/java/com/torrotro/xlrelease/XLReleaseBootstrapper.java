/*
 * Starts the server process: main parses command-line options, locates the server configuration
 * file, and hands both to an instance whose start method either runs the setup wizard or launches
 * the server. Before either path it logs version and runtime details and registers the
 * BouncyCastle security provider. Launching loads the configuration, initializes password
 * encryption with a keystore password from the launch options or the configuration, initializes
 * permissions, checks that the HTTP port can be bound, then builds and starts the server with a
 * request filter added. Startup failures are logged and end the process with exit status 1.
 */
package com.torrotro.xlrelease;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plumbing.RequestLocal;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;

import javax.crypto.SecretKey;
import javax.servlet.DispatcherType;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

public class XLReleaseBootstrapper {
    /**
     * Port placed in the setup wizard's defaults; it is not applied when an existing configuration
     * is loaded for a normal start.
     */
    private static final int DEFAULT_PORT = 5516;

    private static final String PRODUCT_NAME = "XL Release";

    private final XLReleaseServerLaunchOptions launchOptions;

    private final ServerConfigFile configFile;

    public XLReleaseBootstrapper(final XLReleaseServerLaunchOptions launchOptions,
                                 final ServerConfigFile configFile) {
        this.launchOptions = launchOptions;
        this.configFile = configFile;
    }

    /**
     * The timestamp is taken before option parsing so it covers the whole startup; a null parse
     * result makes main return without starting anything.
     */
    public static void main(String[] args) {
        long startTimestamp = System.currentTimeMillis();
        XLReleaseServerLaunchOptions launchOptions = XLReleaseServerLaunchOptions.parseCommandLine(args);
        if (launchOptions == null) {
            return;
        }

        try {
            // ResourceUtils.getFile resolves both classpath: and file-system locations to a File;
            // any exception here or during start is logged, printed to stderr and ends the process
            // with status 1.
            File serverConfFile = ResourceUtils.getFile(XlrConfig.bootConfig().confFile_location());
            ServerConfigFile configFile = new ServerConfigFile(serverConfFile);

            XLReleaseBootstrapper bootstrapper = new XLReleaseBootstrapper(launchOptions, configFile);

            bootstrapper.start(startTimestamp);
        } catch (Exception exc) {
            logger.error("Could not start {}", PRODUCT_NAME, exc);
            System.err.println(exc.getMessage());
            System.exit(1);
        }
    }

    /**
     * With the setup option only the wizard runs and the server is not started; otherwise a
     * missing configuration file first triggers the wizard, after which the server still starts.
     */
    private void start(long startTimestamp) {
        outputReleaseInfo();

        // Registered before both setup and server startup, so cryptographic code on either path
        // can use this provider.
        Security.addProvider(new BouncyCastleProvider());
        logger.info("Reading configuration file from: " + configFile);
        if (launchOptions.isDoSetup()) {
            startSetup();
        } else {
            if (!configFile.exists()) {
                logger.warn("Configuration not found...");
                startSetup();
            }
            startServer(startTimestamp);
        }
    }

    private static void outputReleaseInfo() {
        ReleaseInfo releaseInfo = new ReleaseInfo("com/torrotro/deployit/release.properties");
        logger.info("{} version {} (built at {})", PRODUCT_NAME, releaseInfo.getVersion(), releaseInfo.getDate());
        logger.info("{} running with {} (version {}) from {}", PRODUCT_NAME, System.getProperty("java.runtime.name"), System.getProperty("java.runtime.version"), System.getProperty("java.vm.vendor"));
        logger.info("(c) 2012-{} Example Corp\n", new SimpleDateFormat("yyyy").format(new Date()));
        if (Environment.isDevelopment()) {
            logger.warn(" DEVELOPMENT MODE");
        }
    }

    private void startSetup() {
        ServerConfiguration serverDefaults = new ServerConfiguration();
        serverDefaults.setHttpPort(DEFAULT_PORT);
        logger.info("Initializing Repository");
        XLReleaseSetup setupWizard = new XLReleaseSetup(PRODUCT_NAME, configFile, launchOptions, serverDefaults);
        setupWizard.run();
    }

    private void startServer(long startTimestamp) {
        logger.info("Starting server...");
        try {
            // Configuration and encryption key come first, so a bad keystore password stops
            // startup before permissions are initialized or the port is probed.
            ServerConfiguration config = loadConfigAndInitPasswordEncryptionKey();

            XLReleasePermissions.init();
            checkPortAvailable(config);
            XLReleaseServer server = new XLReleaseServer(PRODUCT_NAME, config, Environment.getSpringConfig(), config.getWebContextRoot(), launchOptions, startTimestamp);
            // The RequestLocal filter is mapped to every path for direct requests only, and is
            // added before start so it is in place when the first requests arrive.
            server.getContext().addFilter(RequestLocal.class, "*", EnumSet.of(DispatcherType.REQUEST));
            server.start(startTimestamp);

        } catch (Throwable exc) {
            logger.error("Fatal error starting server", exc);
            System.exit(1);
        }
    }

    /**
     * An unresolvable bind address or a busy port logs the reason and exits with status 1 instead
     * of throwing.
     */
    private void checkPortAvailable(ServerConfiguration config) {
        InetAddress address = null;
        try {
            address = InetAddress.getByName(config.getHttpBindAddress());
        } catch (UnknownHostException e) {
            logger.error("Cannot start {}; invalid bind address: {}", PRODUCT_NAME, config.getHttpBindAddress());
            System.exit(1);
        }
        if (!isPortAvailable(config.getHttpPort(), address)) {
            logger.error("Cannot start {}; port {} already in use.", PRODUCT_NAME, config.getHttpPort());
            logger.error("Perhaps another instance of {} is running.", PRODUCT_NAME);
            System.exit(1);
        }
    }

    /**
     * Probes by binding a ServerSocket with a backlog of 1 on the given address and closing it at
     * once; any exception, such as a bind failure, counts as the port being unavailable.
     */
    private static boolean isPortAvailable(int port, InetAddress address) {
        try {
            ServerSocket socket = new ServerSocket(port, 1, address);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * The keystore password from the launch options takes precedence over the one stored in the
     * configuration. PasswordEncrypter is initialized before loadEncryptedPasswords and
     * saveDirtyConfiguration run, so both work with the key in place. A keystore failure becomes a
     * RuntimeException, which startServer logs before exiting.
     */
    private ServerConfiguration loadConfigAndInitPasswordEncryptionKey() {
        ServerConfiguration config = configFile.loadConfig(false, false);

        final String repositoryKeyStorePassword;

        if (launchOptions.getRepositoryKeystorePassword() != null) {
            repositoryKeyStorePassword = launchOptions.getRepositoryKeystorePassword();
        } else {
            repositoryKeyStorePassword = config.getRepositoryKeyStorePassword();
        }

        try {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeyStorePassword);
            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            throw new RuntimeException("Could not load the encryption key. The server will not start.");
        }

        config.loadEncryptedPasswords();
        configFile.saveDirtyConfiguration(config);

        return config;
    }

    /**
     * Declared last, but as a static field it is initialized when the class is initialized, before
     * main or any method that logs runs.
     */
    private static final Logger logger = LoggerFactory.getLogger(XLReleaseBootstrapper.class);

}
