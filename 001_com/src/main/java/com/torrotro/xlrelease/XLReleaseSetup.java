/*
 * Drives the interactive console setup of the server, choosing between three modes: upgrading from
 * a previous installation, reinitializing, or a full guided setup. The entry point run picks one
 * mode, and each mode works on the shared ServerConfiguration field, which is written through
 * serverConfigFile and then reloaded from it. The guided setup asks a series of questions, records
 * some answers in the flags generateKeyStore and generatePasswordEncryptionKey, and acts on those
 * flags only after the user confirms the summary. The password encryption key is always given to
 * PasswordEncrypter before the configuration is written, and keytool runs as a child process only
 * after the configuration is saved.
 */
package com.torrotro.xlrelease;

import com.typesafe.config.ConfigFactory;
import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.setup.SetupHelperMethods;
import com.torrotro.deployit.setup.UpgradeHelper;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.util.OverthereUtils;
import com.torrotro.xlplatform.io.FolderChecksum;
import com.torrotro.xlrelease.config.XlrConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import scala.collection.JavaConverters;

import static com.torrotro.deployit.setup.SetupHelperMethods.printEmptyLine;

/**
 * Performs and extends basic server setup. Allows for executing an upgrade of an existing installation to a new XL Release installation.
 * After an upgrade content from the existing XL Release installation gets copied (configuration files, relative report folder and `ext`).
 */
public class XLReleaseSetup {

    /**
     * Name shown in prompts and messages, and used as the organisation in the generated
     * certificate's distinguished name.
     */
    private final String serverName;

    /**
     * File that the configuration is read from, written to and reloaded from.
     */
    private final ServerConfigFile serverConfigFile;

    /**
     * Command-line options that pick the setup mode and supply the keystore password, defaults
     * file and force flags.
     */
    private final XLReleaseServerLaunchOptions launchOptions;

    // the current configuration
    private ServerConfiguration configuration;

    // whether to ask for serverUrl
    private boolean askServerUrl = true;

    // generate a keystore
    private boolean generateKeyStore;

    // generate a password encryption key
    private boolean generatePasswordEncryptionKey;

    // the password to protect the generated password encryption key
    private String passwordEncryptionKeyPassword;

    /**
     * The configuration passed in is edited in place, and reinitialize and runComplete later
     * replace it with the reloaded version.
     */
    public XLReleaseSetup(String serverName, ServerConfigFile serverConfigFile, XLReleaseServerLaunchOptions launchOptions, ServerConfiguration serverConfiguration) {
        this.serverName = serverName;
        this.serverConfigFile = serverConfigFile;
        this.launchOptions = launchOptions;
        this.configuration = serverConfiguration;
    }

    /**
     * A non-blank previous installation takes priority over -reinitialize, so both options
     * together run only the upgrade.
     */
    public void run() {
        String previousInstallation = launchOptions.getPreviousInstallation();
        if (Strings.isNotBlank(previousInstallation)) {
            // setup the 'xl release' server, migrating old data
            runUpgrade(previousInstallation);
        } else if (launchOptions.isReinitialize()) {
            reinitialize();
        } else {
            // standard setup
            runComplete();
        }
    }

    /**
     * Copies configuration, the report folder and ext from an older installation; it is rejected
     * unless setup mode is also on.
     */
    private void runUpgrade(String previousInstallation) {
        if (!launchOptions.isDoSetup()) {
            throw new RuntimeException("Option `-previous-installation` is only supported in setup mode (with `-setup` option)");
        }
        // upgrade existing installation
        UpgradeHelper upgradeHelper = new UpgradeHelper(previousInstallation, launchOptions.isForceUpgrades());

        // For a previous installation at /opt/old, the file /opt/old/conf/a.conf is relativized to
        // conf/a.conf, which is the form that copyData receives.
        Path previousInstallationPath = new File(previousInstallation).toPath();
        File confFolder = new File(String.format("%s/conf", previousInstallation));
        //ignore script.policy file from configuration files copy list
        List<String> configFiles = JavaConverters.asJavaCollection(FolderChecksum.listAllFilesSorted(confFolder))
            .stream()
            .filter(file -> !file.getName().equalsIgnoreCase("script.policy"))
            .map(file -> previousInstallationPath.relativize(file.toPath()).toString())
            .collect(Collectors.toList());

        // Settings in the old xl-release.conf override the boot configuration, which fills in any
        // key that file leaves out, such as the report location.
        XlrConfig xlrConfig = new XlrConfig(ConfigFactory.parseFile(Paths.get(previousInstallation, "conf", "xl-release.conf").toFile()).withFallback(XlrConfig.bootConfig().rootConfig()));
        String reportFolder = xlrConfig.reportingEngineLocation();
        List<String> dirs = new ArrayList<>();
        // Only a relative report folder sits inside the old installation and gets copied:
        // "reports" is added, while "/var/reports" is left where it is.
        if (!Paths.get(reportFolder).isAbsolute()) {
            dirs.add(reportFolder);
        }
        dirs.add("ext");

        // The empty list passed last means no third group of entries is copied.
        upgradeHelper.copyData(configFiles, dirs, Collections.emptyList());
    }

    /**
     * Resets the configuration to defaults and deletes the local repository and archive
     * directories after a yes, which -force skips.
     */
    private void reinitialize() {
        if (!launchOptions.isForce()) {
            System.out.println("The -reinitialize will only work with a default repository setup and not when XL Release is configured with an external database.");
            System.out.println("Are you sure you want to continue (yes or no)?");
            // The default answer is no, so pressing enter cancels without changing anything.
            if (!SetupHelperMethods.getBooleanResponse(false)) {
                return;
            }
        }
        String repositoryKeystorePassword = launchOptions.getRepositoryKeystorePassword();
        SecretKey passwordEncryptionKey = null;
        // With a keystore password, a new random keystore is created in conf and its key is used;
        // without one, the key comes from DeployitKeys and the null password is passed on.
        if (null != repositoryKeystorePassword) {
            DeployitKeyStore.generateRandomKeyStore(new File("conf"), repositoryKeystorePassword);
            passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
        } else {
            // use the existing password encryption key
            passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeystorePassword);
        }
        // The encrypter gets its key before the configuration is written.
        PasswordEncrypter.init(passwordEncryptionKey);
        useDefaultValues(launchOptions.getDefaultsFile());
        serverConfigFile.writeConfiguration(configuration);
        // The written file is reloaded so the field matches what was saved.
        configuration = serverConfigFile.loadConfig();

        initializeRepository();
        System.out.println("Finished reinitialization.");
    }

    /**
     * Resets every setting to its defaults but keeps the current HTTP port; for example, a
     * configured port of 5516 is still 5516 after setDefaults.
     */
    private void useDefaultValues(String defaultsFilename) {
        int httpPort = configuration.getHttpPort();
        configuration.setDefaults();
        configuration.setHttpPort(httpPort);
        // Values from an optional properties file override the defaults; a missing file fails the
        // check, and a read error becomes a RuntimeException.
        if (defaultsFilename != null) {
            File defaultsFile = new File(defaultsFilename);
            OverthereUtils.checkState(defaultsFile.exists(), "The given file [%s] with defaults does not exist.", defaultsFilename);
            Properties defaults = new Properties();
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(defaultsFile);
                defaults.load(inStream);
            } catch (IOException e) {
                throw new RuntimeException("Cannot load [" + defaultsFile + "] to read defaults from.");
            } finally {
                // The stream is closed on both paths, including when it was never opened and is
                // still null.
                Closeables.closeQuietly(inStream);
            }
            configuration.load(defaults);
        }
    }

    /**
     * Guided setup: nothing is saved and no keys are generated unless the user confirms the final
     * summary.
     */
    private void runComplete() {
        System.out.println("\nWelcome to the " + serverName + " setup.");
        System.out.println("You can always exit by typing 'exitsetup'.");
        System.out.println("To re-run this setup and make changes to the " + serverName + " configuration you can run run.cmd -setup on Windows or run.sh -setup on Unix.");

        boolean editingExistingConfiguration = false;
        if (serverConfigFile.exists()) {
            // The existing file is read only when the user chooses to edit it, and the encrypter
            // is given its key first; answering no keeps the configuration passed to the
            // constructor.
            if (askDoYouWantToEditTheExistingConfiguration()) {
                SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
                PasswordEncrypter.init(passwordEncryptionKey);
                serverConfigFile.readIntoConfiguration(configuration);
                editingExistingConfiguration = true;
            }
        }

        // A simple setup of a new configuration asks only for the admin password and the
        // encryption key, while a simple setup of an existing one only fills in missing thread
        // counts.
        if (askToUseSimpleSetup()) {
            if (!editingExistingConfiguration) {
                askAdminPassword();
                askToCreatePasswordEncryptionKey();
            } else {
                upgradeConfigurationWithDefaultValues();
            }
        } else {
            if (!editingExistingConfiguration) {
                askAdminPassword();
                askToCreatePasswordEncryptionKey();
            }
            // SSL is asked before the port because askHttpPortForJetty picks its default port from
            // the SSL choice.
            if (askToEnableSsl()) {
                if (askToGenerateKeys()) {
                    setDefaultKeyStoreSettings();
                } else {
                    askKeyStoreSettings();
                }
                if (askToEnableMutualSsl()) {
                    askTrustStoreSettings();
                }
            }
            askHttpBindAddressForJetty();
            askHttpPortForJetty();
            askWebContextRoot();
            askServerUrl();
            askMinimumAmountOfThreads();
            askMaximumAmountOfThreads();
        }

        if (reviewAndConfirm()) {
            SecretKey passwordEncryptionKey = null;
            // The key asked for earlier is generated only now, after confirmation; otherwise the
            // existing key is loaded with the keystore password from the options.
            if (generatePasswordEncryptionKey) {
                DeployitKeyStore.generateRandomKeyStore(new File("conf"), passwordEncryptionKeyPassword);
                passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
            } else {
                passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
            }
            PasswordEncrypter.init(passwordEncryptionKey);

            System.out.println("Saving to " + serverConfigFile);
            serverConfigFile.writeConfiguration(configuration);
            System.out.println("Configuration saved.");
            // keytool runs after the configuration is saved, using the keystore path and passwords
            // held in configuration, which setDefaultKeyStoreSettings sets when generation was
            // chosen.
            if (generateKeyStore) {
                generateKeyStore();
            }
            configuration = serverConfigFile.loadConfig();
            System.out.println("You can now start your " + serverName + " by executing the command run.cmd on Windows or run.sh on Unix.");
            System.out.println("Note: If your " + serverName + " is running please restart it.");
            System.out.println("Finished setup.");
        } else {
            System.out.println("Aborting setup.");
        }
    }

    /**
     * Prints every setting that will be saved and returns the user's answer, which defaults to
     * yes.
     */
    private boolean reviewAndConfirm() {
        printEmptyLine();
        System.out.println("Do you agree with the following settings for " + serverName + " and would you like to save them?");
        System.out.println("Changes will be saved in " + serverConfigFile.getName());
        System.out.println("\tSSL will be " + (configuration.isSsl() ? "enabled" : "disabled"));
        if (configuration.isSsl()) {
            // When a keystore is to be generated, its path and passwords are not printed, because
            // they are the fixed defaults.
            if (generateKeyStore) {
                System.out.println("\tKeystore will be generated");
            } else {
                System.out.println("\tKeystore path is " + configuration.getKeyStorePath());
                System.out.println("\tKeystore password is " + configuration.getKeyStorePassword());
                System.out.println("\tKeystore key password is " + configuration.getKeyStoreKeyPassword());
            }
        }
        System.out.println("\tHTTP bind address is " + configuration.getHttpBindAddress());
        System.out.println("\tHTTP port is " + configuration.getHttpPort());
        System.out.println("\tContext root is " + configuration.getWebContextRoot());
        // The URL line follows the same flag that controls whether askServerUrl prompts.
        if (askServerUrl) {
            System.out.println("\tPublic Server URL is " + configuration.getServerUrl());
        }
        System.out.println("\tHTTP server will use a minimum of " + configuration.getMinThreads() + " and a maximum of " + configuration.getMaxThreads() + " threads");
        if (generatePasswordEncryptionKey) {
            System.out.println("\tPassword encryption key will be generated.");
        }
        return SetupHelperMethods.getBooleanResponse(true);
    }

    /**
     * Returns true to edit the file that was found; false leaves the configuration unchanged and
     * it is treated as a new one.
     */
    private boolean askDoYouWantToEditTheExistingConfiguration() {
        printEmptyLine();
        System.out.println("An existing " + serverName + " configuration was found. Do you want to edit it?");
        System.out.println("Options are yes or no. (selecting no will create an empty configuration)");
        boolean useOldConfig = SetupHelperMethods.getBooleanResponse(true);
        if (useOldConfig)
            System.out.println("Editing the exisiting configuration.");
        else
            System.out.println("Starting configuration from scratch.");

        return useOldConfig;
    }

    /**
     * A thread count of 0 counts as unset, so older files with no thread settings get 30 and 150,
     * the same values the prompts offer.
     */
    private void upgradeConfigurationWithDefaultValues() {
        if (configuration.getMinThreads() == 0) {
            configuration.setMinThreads(30);
        }
        if (configuration.getMaxThreads() == 0) {
            configuration.setMaxThreads(150);
        }
    }

    /**
     * Records the user's choice and the password now, while the key itself is generated after
     * confirmation in runComplete.
     */
    private void askToCreatePasswordEncryptionKey() {
        printEmptyLine();
        System.out.println("The password encryption key protects the passwords stored in the repository. ");
        System.out.println("Do you want to generate a new password encryption key?");
        System.out.println("Options are yes or no.");
        generatePasswordEncryptionKey = SetupHelperMethods.getBooleanResponse(true);
        if (generatePasswordEncryptionKey) {
            System.out.println("The password encryption key is optionally secured by a password.");
            System.out.println("Please enter the password you wish to use. (Use an empty password to avoid a password prompt when starting " + serverName + ".)");
            // The password may be empty, which is allowed so that starting the server does not
            // prompt for a password.
            passwordEncryptionKeyPassword = SetupHelperMethods.getConfirmedPassword();
        }
    }

    /**
     * Answering yes, the default, skips the SSL, address, port, context root, URL and thread
     * questions.
     */
    private static boolean askToUseSimpleSetup() {
        printEmptyLine();
        System.out.println("Do you want to use the simple setup?");
        System.out.println("Default values are used for all properties. To make changes to the default properties, please answer no.");
        System.out.println("Options are yes or no.");
        return SetupHelperMethods.getBooleanResponse(true);
    }

    private void askAdminPassword() {
        printEmptyLine();
        System.out.println("Please enter the admin password you wish to use for " + serverName);
        String password = SetupHelperMethods.getConfirmedPassword();
        // An empty answer falls back to the password "admin".
        if (Strings.isEmpty(password)) {
            System.out.println("Using default admin password.");
            configuration.setAdminPassword("admin");
        } else {
            configuration.setAdminPassword(password);
        }
    }

    private void askWebContextRoot() {
        printEmptyLine();
        System.out.println("Enter the web context root where " + serverName + " will run");
        String contextRoot = SetupHelperMethods.getStringResponse("/");
        // Makes the root always start with a slash: "app" becomes "/app", and the default "/" is
        // kept.
        if (!contextRoot.startsWith("/")) {
            contextRoot = "/" + contextRoot;
        }
        configuration.setWebContextRoot(contextRoot);
    }

    private void askServerUrl() {
        if (!askServerUrl) {
            return;
        }
        printEmptyLine();
        System.out.println("Enter the public URL to access " + serverName);
        // The derived URL is offered as the default, and an explicit URL is stored only when the
        // answer differs from it, so pressing enter leaves the stored URL as it was.
        String derivedUrl = configuration.getDerivedServerUrl();
        String serverUrl = SetupHelperMethods.getStringResponse(derivedUrl);
        if (!derivedUrl.equals(serverUrl)) {
            configuration.setServerUrl(serverUrl);
        }
    }

    private boolean askToEnableSsl() {
        printEmptyLine();
        System.out.println("Would you like to enable SSL?");
        System.out.println("Options are yes or no.");
        // A new configuration suggests yes, and an existing one suggests its current SSL setting.
        boolean suppliedSsl = (configuration.isNewConfiguration() ? true : configuration.isSsl());
        configuration.setSsl(SetupHelperMethods.getBooleanResponse(suppliedSsl));
        return configuration.isSsl();
    }

    private boolean askToGenerateKeys() {
        printEmptyLine();
        System.out.println("Would you like to generate a keystore with a self-signed certificate for you?");
        System.out.println("N.B.: Self-signed certificates do not work correctly with some versions of the Flash Player and some browsers!");
        System.out.println("Options are yes or no.");
        // For an existing configuration the suggestion is the generateKeyStore flag, which is
        // false unless set earlier in this run.
        boolean suppliedGenerateKeys = (configuration.isNewConfiguration() ? true : generateKeyStore);
        generateKeyStore = SetupHelperMethods.getBooleanResponse(suppliedGenerateKeys);
        return generateKeyStore;
    }

    /**
     * Fixed keystore location and passwords used when the setup generates the keystore itself.
     */
    private void setDefaultKeyStoreSettings() {
        configuration.setKeyStorePath("conf/keystore.jks");
        configuration.setKeyStorePassword("keysecret");
        configuration.setKeyStoreKeyPassword("keysecret");
    }

    private void askKeyStoreSettings() {
        printEmptyLine();
        System.out.println("What is the path to the keystore?");
        // A new configuration offers empty defaults, and an existing one offers its stored values,
        // for the path and both passwords.
        String suppliedKeyStorePath = (configuration.isNewConfiguration() ? "" : configuration.getKeyStorePath());
        configuration.setKeyStorePath(SetupHelperMethods.getStringResponse(suppliedKeyStorePath));
        printEmptyLine();
        System.out.println("What is the password to the keystore?");
        String suppliedKeyStorePassword = (configuration.isNewConfiguration() ? "" : configuration.getKeyStorePassword());
        configuration.setKeyStorePassword(SetupHelperMethods.getStringResponse(suppliedKeyStorePassword));
        printEmptyLine();
        System.out.println("What is the password to the key in the keystore?");
        String suppliedKeyStoreKeyPassword = (configuration.isNewConfiguration() ? "" : configuration.getKeyStoreKeyPassword());
        configuration.setKeyStoreKeyPassword(SetupHelperMethods.getStringResponse(suppliedKeyStoreKeyPassword));
    }

    private boolean askToEnableMutualSsl() {
        printEmptyLine();
        System.out.println("Would you like to enable mutual SSL?");
        System.out.println("Options are yes or no.");
        // A new configuration suggests yes for mutual SSL, and an existing one suggests its
        // current value.
        boolean suppliedMutualSsl = (configuration.isNewConfiguration() ? true : configuration.isMutualSsl());
        configuration.setMutualSsl(SetupHelperMethods.getBooleanResponse(suppliedMutualSsl));
        return configuration.isMutualSsl();
    }

    private void askTrustStoreSettings() {
        printEmptyLine();
        System.out.println("What is the path to the truststore?");
        // As with the keystore, a new configuration gets empty defaults and an existing one gets
        // its stored truststore path and password.
        String suppliedTrustStorePath = (configuration.isNewConfiguration() ? "" : configuration.getTrustStorePath());
        configuration.setTrustStorePath(SetupHelperMethods.getStringResponse(suppliedTrustStorePath));
        printEmptyLine();
        System.out.println("What is the password to the truststore?");
        String suppliedTrustStorePassword = (configuration.isNewConfiguration() ? "" : configuration.getTrustStorePassword());
        configuration.setTrustStorePassword(SetupHelperMethods.getStringResponse(suppliedTrustStorePassword));
    }

    private void askHttpBindAddressForJetty() {
        printEmptyLine();
        System.out.println("What http bind address would you like the server to listen on?");
        String defaultAddress = (Strings.isEmpty(configuration.getHttpBindAddress()) ? "0.0.0.0" : configuration.getHttpBindAddress());
        configuration.setHttpBindAddress(SetupHelperMethods.getStringResponse(defaultAddress));
    }

    private void askHttpPortForJetty() {
        printEmptyLine();
        System.out.println("What http port number would you like the server to listen on?");
        // A stored port of 0 counts as unset: with SSL the suggestion is 4517, without it 4516,
        // and any other stored port is offered as it is.
        int defaultPort = configuration.isSsl() ? 4517 : 4516;
        int suppliedPort = configuration.getHttpPort() == 0 ? defaultPort : configuration.getHttpPort();
        configuration.setHttpPort(SetupHelperMethods.getValidIntegerResponse(suppliedPort));
    }

    private void askMinimumAmountOfThreads() {
        printEmptyLine();
        System.out.println("Enter the minimum number of threads the HTTP server should use " +
            "(recommended: 3 per client, so 30 for 10 concurrent users)");
        int minThreads = 30;
        // A stored value of 0 is replaced by 30, which matches the hint of 3 threads per client
        // for 10 users.
        int suppliedMinThreads = configuration.getMinThreads() == 0 ? minThreads : configuration.getMinThreads();
        configuration.setMinThreads(SetupHelperMethods.getValidIntegerResponse(suppliedMinThreads));
    }

    private void askMaximumAmountOfThreads() {
        printEmptyLine();
        System.out.println("Enter the maximum number of threads the HTTP server should use " +
            "(recommended :3 per client, so 150 for 50 concurrent users)");
        int maxThreads = 150;
        // A stored value of 0 is replaced by 150, and any non-zero stored value is offered
        // instead.
        int suppliedMaxThreads = configuration.getMaxThreads() == 0 ? maxThreads : configuration.getMaxThreads();
        configuration.setMaxThreads(SetupHelperMethods.getValidIntegerResponse(suppliedMaxThreads));
    }

    /**
     * Runs keytool to create a self-signed RSA key with alias jetty, valid for 366 days, at the
     * configured keystore path; any failure only prints a warning, so setup still finishes.
     */
    private void generateKeyStore() {
        var keyAlgorithm = "RSA";
        var keyStoreKeyAlias = "jetty";
        var dname = "CN=localhost,O=" + serverName + ",C=NL";
        try {
            File keyStoreFile = new File(configuration.getKeyStorePath());
            // Any existing keystore at the path is deleted first, so keytool creates a new file
            // rather than adding to an old one.
            if (keyStoreFile.exists()) {
                System.out.println("Existing keystore " + configuration.getKeyStorePath() + " deleted.");
                keyStoreFile.delete();
            }
            System.out.println("Generating keystore...");

            String keytoolArgs[] = new String[]{"keytool", "-genkey", "-keyalg", keyAlgorithm, "-keystore", configuration.getKeyStorePath(), "-storepass", configuration.getKeyStorePassword(), "-alias", keyStoreKeyAlias, "-keypass", configuration.getKeyStoreKeyPassword(), "-validity", "366", "-dname", dname};
            Process p = Runtime.getRuntime().exec(keytoolArgs);
            // Both output streams of the child process are copied on their own threads so that
            // keytool is not blocked by a full pipe while waitFor runs.
            Thread outputThread = new Thread(new InputStreamToOutputStream(p.getInputStream(), System.out));
            outputThread.start();
            Thread errorThread = new Thread(new InputStreamToOutputStream(p.getErrorStream(), System.err));
            errorThread.start();
            int exitValue;
            try {
                // An interrupt or a non-zero exit status is turned into an IOException so that it
                // reaches the same warning below.
                exitValue = p.waitFor();
            } catch (InterruptedException exc) {
                throw new IOException(exc.toString());
            }
            if (exitValue != 0) {
                throw new IOException("keytool exited with status code " + exitValue);
            }
            System.out.println("Keystore generated.");
        } catch (IOException exc) {
            System.err.println("WARNING: Could not generate keystore " + configuration.getKeyStorePath() + ": " + exc.toString());
        }
    }

    /**
     * Removes the local repository and archive directories; a directory that does not exist is
     * skipped.
     */
    private void initializeRepository() {
        deleteDatabase("repository");
        deleteDatabase("archive");
    }

    private void deleteDatabase(String database) {
        Path repositoryDbPath = Paths.get(database);
        // Paths are sorted in reverse so that the contents of a directory are deleted before the
        // directory itself; for example, repository/a/b comes before repository/a, which comes
        // before repository.
        if(Files.exists(repositoryDbPath)) try {
            Files.walk(repositoryDbPath)
                .map(Path::toFile)
                .sorted(Comparator.reverseOrder())
                .forEach(File::delete);
        } catch (IOException e) {
            // A failed walk is only reported, and setup goes on.
            System.err.println("ERROR: Could not delete " + database + " database. " + e.getMessage());
        }
    }

    /**
     * Copies one stream into another in full on a separate thread, here keytool's output into the
     * console streams.
     */
    private static class InputStreamToOutputStream implements Runnable {
        private InputStream in;
        private OutputStream out;

        public InputStreamToOutputStream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            OverthereUtils.write(in, out);
        }
    }
}
