// Stands in for the maker's library: seeds a new repository with what the server reads by fixed id.
package com.torrotro.deployit.upgrade;

import com.google.common.io.Resources;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT;

/**
 * Spring component whose initializeComponents() checks each fixed row or item before adding it, so
 * running it again on a repository that already holds all of them adds nothing.
 */
@Component
public class RepositoryInitializer {

    /**
     * Each id is matched to a registered type whose name equals Ids.getName(id), and the item is
     * created under that id.
     */
    private static final String[] SETTINGS_IDS = {
            "Configuration/settings/SystemMessageSettings", "Configuration/settings/PollingSettings",
            "Configuration/settings/CustomLogoSettings", "Configuration/settings/ArchivingSettings",
            "Configuration/settings/ThemeSettings", "Configuration/reports/ReportsSettings"};
    /**
     * Username of the seeded account; the count check before the insert matches on it.
     */
    private static final String ADMIN = "admin";
    private static final String SAMPLES_FOLDER_ID = "Applications/FolderSamplesAndTutorials";
    /**
     * Names of classpath resources read as content/<name>.json and created in this order.
     */
    private static final String[] WELCOME_TEMPLATES = {"ReleaseTemplate_welcome", "ReleaseTemplate_configure"};

    private final JdbcTemplate jdbcTemplate;
    private final ConfigurationRepository configurationRepository;
    private final RepositoryVersionService repositoryVersionService;
    private final ServerConfiguration serverConfiguration;
    private final ReleaseRepository releaseRepository;

    @Autowired
    public RepositoryInitializer(JdbcTemplate jdbcTemplate, ConfigurationRepository configurationRepository,
                                 RepositoryVersionService repositoryVersionService, ServerConfiguration serverConfiguration,
                                 ReleaseRepository releaseRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.configurationRepository = configurationRepository;
        this.repositoryVersionService = repositoryVersionService;
        this.serverConfiguration = serverConfiguration;
        this.releaseRepository = releaseRepository;
    }

    /**
     * Adds whichever of the root folder, the settings, the admin user and the stored version is missing; a new
     * repository also gets the samples folder with the templates of the welcome releases (content/*.json).
     */
    public void initializeComponents() {
        // The existence check keeps a restart from inserting the root folder twice; the folder's
        // title is its own id.
        if (count("XLR_FOLDERS", "id", Ids.ROOT_FOLDER_ID) == 0) {
            jdbcTemplate.update("INSERT INTO XLR_FOLDERS (id, parent_id, title) VALUES (?, NULL, ?)", Ids.ROOT_FOLDER_ID, Ids.ROOT_FOLDER_ID);
        }
        for (String id : SETTINGS_IDS) {
            if (!configurationRepository.exists(id)) {
                // The first descriptor with a matching type name supplies a new instance; if none
                // matches, a warning is logged and that id is tried again on the next run.
                DescriptorRegistry.getDescriptors().stream().filter(d -> d.getType().getName().equals(Ids.getName(id))).findFirst()
                        .map(descriptor -> descriptor.<ConfigurationItem>newInstance(id))
                        .ifPresentOrElse(configurationRepository::create, () -> logger.warn("No type for the settings {}", id));
            }
        }
        // The configured admin password is hashed with BCrypt only when the row is created;
        // changing it later leaves an existing row as it was.
        if (count("XLR_USERS", "username", ADMIN) == 0) {
            jdbcTemplate.update("INSERT INTO XLR_USERS (username, password_hash) VALUES (?, ?)", ADMIN,
                    new BCryptPasswordEncoder().encode(serverConfiguration.getAdminPassword()));
        }
        // A missing stored version marks a new repository; the version is stored only after the
        // samples folder and templates are in, and once stored this block is skipped on every
        // later run.
        if (repositoryVersionService.readVersionOfComponent(XL_RELEASE_COMPONENT) == null) {
            jdbcTemplate.update("INSERT INTO XLR_FOLDERS (id, parent_id, title) VALUES (?, ?, ?)", SAMPLES_FOLDER_ID, Ids.ROOT_FOLDER_ID, "Samples and Tutorials");
            for (String template : WELCOME_TEMPLATES) {
                releaseRepository.create(releaseRepository.fromJson(resource("content/" + template + ".json")), null);
            }
            repositoryVersionService.storeVersionOfComponent(Upgrader.currentVersion());
            logger.info("New repository at version {}", Upgrader.currentVersion().getVersion());
        }
    }

    /**
     * Resources.getResource throws IllegalArgumentException when the resource is absent; read
     * errors are rethrown as UncheckedIOException.
     */
    private static String resource(String name) {
        try {
            return Resources.toString(Resources.getResource(name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Table and column are pasted into the SQL text, so only the fixed names used in this class
     * belong there; the value is bound. COUNT(*) yields one row, so queryForObject returns a
     * number.
     */
    private int count(String table, String column, String value) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", Integer.class, value);
    }

    private static final Logger logger = LoggerFactory.getLogger(RepositoryInitializer.class);
}
