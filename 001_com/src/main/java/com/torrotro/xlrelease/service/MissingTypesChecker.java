package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Removes the stored configurations whose type is no longer registered, such as those of a removed plug-in.
 */
@Component
public class MissingTypesChecker {

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public MissingTypesChecker(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void cleanup() {
        jdbcTemplate.queryForList("SELECT DISTINCT type FROM XLR_CONFIGURATIONS", String.class).stream()
                .filter(type -> !Type.valueOf(type).exists())
                .forEach(type -> {
                    int removed = jdbcTemplate.update("DELETE FROM XLR_CONFIGURATIONS WHERE type = ?", type);
                    logger.warn("Removed {} stored configurations of the type {}, which is no longer registered", removed, type);
                });
    }

    /**
     * Webhooks are not part of this server, so there are no event types to disable.
     */
    public void disableMissingWebhookEventTypes() {
        logger.info("No webhook event types to check");
    }

    private static final Logger logger = LoggerFactory.getLogger(MissingTypesChecker.class);
}
