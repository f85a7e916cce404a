/*
 * Decides whether a shared configuration has a connection test script and, if so, runs it and
 * turns the outcome into a response. readScript loads the script text from the location held in
 * the configuration. checkStatus then picks the first ScriptService that accepts that location and
 * binds the configuration, its properties and a logger into a fresh context. It runs the script
 * and maps one of four outcomes onto the response: no script, no engine, failure or success. The
 * second response flag is false only when no script could be read.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.ScriptHelper;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.script.XlrScriptContext;
import com.torrotro.xlrelease.views.SharedConfigurationStatusResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.script.ScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Tests the connection of a shared configuration by running the script its type names in its "scriptLocation"
 * property, with the configuration and its properties bound; the test passes when the script runs to its end.
 */
@Service
public class SharedConfigurationStatusService {
    private static final Logger logger = LoggerFactory.getLogger(SharedConfigurationStatusService.class);
    private static final String SCRIPT_LOCATION = "scriptLocation";

    /**
     * All ScriptService beans. When several accept a location, their order in this list decides
     * which one runs.
     */
    private final List<ScriptService> scriptServices;

    @Autowired
    public SharedConfigurationStatusService(List<ScriptService> scriptServices) {
        this.scriptServices = scriptServices;
    }

    public boolean hasScript(Configuration configuration) {
        return readScript(configuration).isPresent();
    }

    public SharedConfigurationStatusResponse checkStatus(Configuration configuration) {
        Optional<String> script = readScript(configuration);
        if (!script.isPresent()) {
            return new SharedConfigurationStatusResponse(false, false, String.format("Type '%s' has no connection test script", configuration.getType()));
        }
        String location = configuration.getProperty(SCRIPT_LOCATION);
        // The first service whose accepts returns true for the location is used.
        Optional<ScriptService> scriptService = scriptServices.stream().filter(service -> service.accepts(location)).findFirst();
        if (!scriptService.isPresent()) {
            return new SharedConfigurationStatusResponse(false, true, String.format("No script engine runs '%s'", location));
        }
        XlrScriptContext context = new XlrScriptContext();
        // The script sees the configuration under the name "configuration" and each property
        // described by its type as a separate binding.
        context.setAttribute("configuration", configuration, ScriptContext.ENGINE_SCOPE);
        context.addProperties(configuration, configuration.getType().getDescriptor().getPropertyDescriptors());
        context.addScriptLogger();
        try {
            scriptService.get().executeScript(script.get(), context);
            return new SharedConfigurationStatusResponse(true, true);
        } catch (RuntimeException e) {
            logger.debug("Connection test of {} failed", configuration.getId(), e);
            return new SharedConfigurationStatusResponse(false, true, Throwables.getRootCause(e).getMessage());
        }
    }

    private Optional<String> readScript(Configuration configuration) {
        // A missing or empty location means no script. An IOException while reading the script is
        // treated the same way, so hasScript returns false and checkStatus reports that there is
        // no script.
        if (!configuration.hasProperty(SCRIPT_LOCATION) || Strings.isNullOrEmpty(configuration.getProperty(SCRIPT_LOCATION))) {
            return Optional.empty();
        }
        try {
            return Optional.of(ScriptHelper.getScript(configuration));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
