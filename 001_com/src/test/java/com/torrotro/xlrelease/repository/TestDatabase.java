/*
 * Prepares a database for tests: start boots the type registry and installs a freshly generated
 * AES key for password encryption, then applies three changelogs to the given pool and returns a
 * JdbcTemplate over that pool.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;

import java.security.NoSuchAlgorithmException;
import javax.crypto.KeyGenerator;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A database brought up to date by the changelogs of the server, with the types and the password key booted.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static JdbcTemplate start(JdbcConnectionPool dataSource) {
        try {
            DescriptorRegistry.boot();
            // A new random key is generated on each call; the checked NoSuchAlgorithmException is
            // rethrown unchecked, so callers need no throws clause.
            PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The changelogs run one after another in this array order against the same pool, each
        // through its own initializer.
        for (String changeLog : new String[]{"db/xlr-migrations.xml", "db/xlr-repository.xml", "db/reporting.xml"}) {
            new XLReleaseDbInitializer(dataSource, changeLog).init();
        }
        return new JdbcTemplate(dataSource);
    }
}
