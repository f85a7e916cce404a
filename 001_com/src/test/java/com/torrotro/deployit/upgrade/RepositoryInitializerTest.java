package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TestDatabase;
import com.torrotro.xlrelease.service.MissingTypesChecker;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RepositoryInitializerTest {

    private JdbcConnectionPool dataSource;
    private JdbcTemplate jdbcTemplate;

    @Before
    public void startDatabase() {
        dataSource = JdbcConnectionPool.create("jdbc:h2:mem:initializer", "sa", "");
        jdbcTemplate = TestDatabase.start(dataSource);
    }

    @After
    public void closeDatabase() {
        dataSource.dispose();
    }

    @Test
    public void firstStartSeedsWhatTheServerReadsByFixedIdAndALaterOneKeepsWhatWasChanged() {
        ServerConfiguration serverConfiguration = new ServerConfiguration();
        serverConfiguration.setAdminPassword("s3cret");
        ConfigurationRepository configurations = new ConfigurationRepository(jdbcTemplate);
        RepositoryVersionService versions = new RepositoryVersionService(jdbcTemplate);
        RepositoryInitializer initializer = new RepositoryInitializer(jdbcTemplate, configurations, versions, serverConfiguration, new ReleaseRepository(jdbcTemplate, configurations));

        initializer.initializeComponents();
        ArchivingSettings settings = configurations.read(ArchivingSettings.ARCHIVING_SETTINGS_ID);
        settings.setReleaseAgeToDeleteFromJcr(1);
        configurations.update(settings);
        initializer.initializeComponents();

        assertEquals(1, (int) jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_FOLDERS WHERE id = 'Applications'", Integer.class));
        assertEquals(1, (int) configurations.<ArchivingSettings>read(ArchivingSettings.ARCHIVING_SETTINGS_ID).getReleaseAgeToDeleteFromJcr());
        assertTrue(new BCryptPasswordEncoder().matches("s3cret", jdbcTemplate.queryForObject("SELECT password_hash FROM XLR_USERS WHERE username = 'admin'", String.class)));
        assertEquals(Upgrader.currentVersion(), versions.readVersionOfComponent("xl-release"));
    }

    @Test
    public void storedConfigurationsOfATypeNoLongerRegisteredAreRemoved() {
        new RepositoryInitializer(jdbcTemplate, new ConfigurationRepository(jdbcTemplate), new RepositoryVersionService(jdbcTemplate), new ServerConfiguration(),
                new ReleaseRepository(jdbcTemplate, new ConfigurationRepository(jdbcTemplate)))
                .initializeComponents();
        jdbcTemplate.update("INSERT INTO XLR_CONFIGURATIONS (id, type, content) VALUES ('Configuration/Custom/Configuration1', 'removed.Server', '{}')");

        new MissingTypesChecker(jdbcTemplate).cleanup();

        assertFalse(new ConfigurationRepository(jdbcTemplate).exists("Configuration/Custom/Configuration1"));
        assertTrue(new ConfigurationRepository(jdbcTemplate).exists(ArchivingSettings.ARCHIVING_SETTINGS_ID));
    }
}
