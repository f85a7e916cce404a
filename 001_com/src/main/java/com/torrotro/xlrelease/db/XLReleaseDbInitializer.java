/*
 * Brings a database up to date with Liquibase. init installs a logger factory for Liquibase, opens
 * one connection from the data source, applies the named changelog read through this class's class
 * loader, and closes the connection when done. Any SQL or Liquibase error surfaces as an
 * IllegalStateException naming the changelog.
 */
package com.torrotro.xlrelease.db;

import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.DataSource;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.ext.logging.LiquibaseLogger;
import liquibase.logging.LogService;
import liquibase.logging.Logger;
import liquibase.logging.LoggerContext;
import liquibase.logging.LoggerFactory;
import liquibase.logging.core.NoOpLoggerContext;
import liquibase.resource.ClassLoaderResourceAccessor;

/**
 * Brings one database up to date with a Liquibase changelog of the classpath; Liquibase logs through
 * {@link LiquibaseLogger}.
 */
public class XLReleaseDbInitializer {

    private final DataSource dataSource;
    private final String changeLog;

    public XLReleaseDbInitializer(DataSource dataSource, String changeLog) {
        this.dataSource = dataSource;
        this.changeLog = changeLog;
    }

    public void init() {
        // Installed before Liquibase is built so that its logging goes through the factory below;
        // the setting is static, so it holds for all Liquibase use in the process and is set again
        // on each call.
        LogService.setLoggerFactory(new LiquibaseLoggerFactory());
        try (Connection connection = dataSource.getConnection()) {
            // The changelog is a classpath resource path, resolved through this class's class
            // loader.
            Liquibase liquibase = new Liquibase(changeLog, new ClassLoaderResourceAccessor(getClass().getClassLoader()), new JdbcConnection(connection));
            liquibase.update(new Contexts());
        } catch (SQLException | LiquibaseException e) {
            // The changelog name is kept in the message so a failing run shows which changelog was
            // being applied.
            throw new IllegalStateException("Could not bring the database up to date with " + changeLog, e);
        }
    }

    /**
     * Returns one shared LiquibaseLogger for every class that asks, answers context pushes with a
     * no-op context, and has nothing to release on close.
     */
    private static class LiquibaseLoggerFactory implements LoggerFactory {
        private final Logger logger = new LiquibaseLogger();

        @Override
        public Logger getLog(Class clazz) {
            return logger;
        }

        @Override
        public LoggerContext pushContext(String key, Object object) {
            return new NoOpLoggerContext();
        }

        @Override
        public void close() {
        }
    }
}
