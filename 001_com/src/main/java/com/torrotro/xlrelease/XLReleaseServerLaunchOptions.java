/*
 * Reads the server's command line in one pass over the arguments into four flags and three string
 * options. A flag sets its boolean, a value option takes the next argument as its value, and any
 * other argument, -h and -help included, prints the usage and makes the result null. Repeating an
 * option keeps its last value, and the combinations that the usage text describes are not checked
 * here.
 */
package com.torrotro.xlrelease;

/**
 * The command line options of the server.
 */
public class XLReleaseServerLaunchOptions {

    /**
     * Each flag stays false and each string stays null when its option is absent from the
     * arguments.
     */
    private boolean doSetup;
    private boolean reinitialize;
    private boolean force;
    private boolean forceUpgrades;
    private String previousInstallation;
    private String defaultsFile;
    private String repositoryKeystorePassword;

    /**
     * Returns the options, or null when the arguments asked for help or held a wrong option; the usage is printed then.
     */
    public static XLReleaseServerLaunchOptions parseCommandLine(String[] args) {
        XLReleaseServerLaunchOptions options = new XLReleaseServerLaunchOptions();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "-setup":
                    options.doSetup = true;
                    break;
                case "-reinitialize":
                    options.reinitialize = true;
                    break;
                case "-force":
                    options.force = true;
                    break;
                case "-force-upgrades":
                    options.forceUpgrades = true;
                    break;
                case "-previous-installation":
                case "-defaults":
                case "-repository-keystore-password":
                    // A value option given as the last argument has nothing to take; for the
                    // arguments "-defaults" alone, i is 0 and the length is 1, so usage is printed
                    // and null returned.
                    if (i + 1 == args.length) {
                        System.err.println("Option " + arg + " needs a value");
                        printUsage();
                        return null;
                    }
                    // The pre-increment consumes the value so the loop does not read it as an
                    // option; the value is taken even when it starts with a dash, so "-defaults
                    // -setup" sets the defaults file to "-setup".
                    options.setValue(arg, args[++i]);
                    break;
                default:
                    // Help requests print only the usage; any other unknown argument first gets an
                    // error line on standard error.
                    if (!"-h".equals(arg) && !"-help".equals(arg)) {
                        System.err.println("Unknown option " + arg);
                    }
                    printUsage();
                    return null;
            }
        }
        return options;
    }

    /**
     * Called only for the three value options, so the final else always means
     * -repository-keystore-password.
     */
    private void setValue(String option, String value) {
        if ("-previous-installation".equals(option)) {
            previousInstallation = value;
        } else if ("-defaults".equals(option)) {
            defaultsFile = value;
        } else {
            repositoryKeystorePassword = value;
        }
    }

    private static void printUsage() {
        // The usage goes to standard output while the error lines above go to standard error.
        System.out.println("Options:");
        System.out.println("  -setup                                 run the setup wizard");
        System.out.println("  -reinitialize                          with -setup: write a default configuration and delete the repository");
        System.out.println("  -force                                 with -reinitialize: do not ask for confirmation");
        System.out.println("  -defaults FILE                         with -reinitialize: properties file with the settings to use");
        System.out.println("  -previous-installation DIR             with -setup: copy the configuration and data of a previous installation");
        System.out.println("  -force-upgrades                        overwrite and upgrade without asking");
        System.out.println("  -repository-keystore-password PASSWORD the password of the password encryption key store");
        System.out.println("  -h                                     print this help");
    }

    public boolean isDoSetup() {
        return doSetup;
    }

    public boolean isReinitialize() {
        return reinitialize;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isForceUpgrades() {
        return forceUpgrades;
    }

    public String getPreviousInstallation() {
        return previousInstallation;
    }

    public String getDefaultsFile() {
        return defaultsFile;
    }

    public String getRepositoryKeystorePassword() {
        return repositoryKeystorePassword;
    }
}
