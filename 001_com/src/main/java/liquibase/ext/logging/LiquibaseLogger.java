/*
 * Bridges Liquibase logging onto SLF4J, mapping severe to error, warning to warn, and info and
 * debug to their same-named levels. Every instance writes through one shared static logger, and
 * the LogType argument never affects output. Messages are prefixed with the instance's name.
 */
package liquibase.ext.logging;

import liquibase.logging.LogType;
import liquibase.logging.core.AbstractLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiquibaseLogger extends AbstractLogger {

    /**
     * Static and named after this class, so SLF4J level settings for this class name govern every
     * instance.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(LiquibaseLogger.class);

    /**
     * Starts empty, so the message "x" is written as " x", with the leading space coming from the
     * format.
     */
    private String name = "";

    @Override
    public void severe(String message) {
        LOGGER.error("{} {}", name, message);
    }

    @Override
    public void severe(String message, Throwable e) {
        // The Throwable after the two placeholder arguments is taken by SLF4J as the exception, so
        // its stack trace is logged.
        LOGGER.error("{} {}", name, message, e);
    }

    @Override
    public void severe(LogType target, String message) {
        LOGGER.error("{} {}", name, message);
    }

    @Override
    public void severe(LogType target, String message, Throwable e) {
        LOGGER.error("{} {}", name, message, e);
    }

    @Override
    public void warning(String message) {
        LOGGER.warn("{} {}", name, message);
    }

    @Override
    public void warning(String message, Throwable e) {
        LOGGER.warn("{} {}", name, message, e);
    }

    @Override
    public void warning(LogType target, String message) {
        LOGGER.warn("{} {}", name, message);
    }

    @Override
    public void warning(LogType target, String message, Throwable e) {
        LOGGER.warn("{} {}", name, message, e);
    }

    @Override
    public void info(String message) {
        LOGGER.info("{} {}", name, message);
    }

    @Override
    public void info(String message, Throwable e) {
        LOGGER.info("{} {}", name, message, e);
    }

    @Override
    public void info(LogType logType, String message) {
        LOGGER.info("{} {}", name, message);
    }

    @Override
    public void info(LogType target, String message, Throwable e) {
        LOGGER.info("{} {}", name, message, e);
    }

    @Override
    public void debug(String message) {
        LOGGER.debug("{} {}", name, message);
    }

    @Override
    public void debug(String message, Throwable e) {
        // Only one placeholder here, so the name prefix is left out while e is still logged as the
        // exception.
        LOGGER.debug("{}", message, e);
    }

    @Override
    public void debug(LogType target, String message) {
        LOGGER.debug("{} {}", name, message);
    }

    @Override
    public void debug(LogType target, String message, Throwable e) {
        LOGGER.debug("{}", message, e);
    }
}
