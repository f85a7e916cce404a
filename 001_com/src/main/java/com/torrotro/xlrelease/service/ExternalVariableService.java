/*
 * Checks the configuration id that a password variable points to: a null id passes, an id that is
 * not stored throws NotFoundException, and a stored item that is not a Configuration fails the
 * argument check, with its type in the message.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Checks the shared configuration that a password variable takes its value from.
 */
@Service
public class ExternalVariableService {

    private final ConfigurationRepository configurationRepository;

    @Autowired
    public ExternalVariableService(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    /**
     * No configuration named is fine; a named one must be a stored shared configuration.
     */
    public void checkExistsAndCorrectType(String configurationId) {
        if (Ids.isNullId(configurationId)) {
            return;
        }
        // Existence is checked before the read, so an id that is not stored gives the not-found
        // error with its own message.
        if (!configurationRepository.exists(configurationId)) {
            throw new NotFoundException("Configuration [%s] of the variable's value not found", configurationId);
        }
        ConfigurationItem configuration = configurationRepository.read(configurationId);
        checkArgument(configuration instanceof Configuration, "[%s] is no shared configuration, it is a %s", configurationId, configuration.getType());
    }
}
