package com.torrotro.xlrelease.domain.variables;

import com.torrotro.xlrelease.script.ScriptService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs the script of a script value provider on the script service that accepts its file name;
 * without one there are no possible values.
 */
@Component
public class ScriptValueProvider implements ValueProvider<Object, ScriptValueProviderConfiguration> {
    private final List<ScriptService> scriptServices;

    @Autowired
    public ScriptValueProvider(List<ScriptService> scriptServices) {
        this.scriptServices = scriptServices;
    }

    @Override
    public Class<ScriptValueProviderConfiguration> getValueProviderConfigurationClass() {
        return ScriptValueProviderConfiguration.class;
    }

    @Override
    public Collection<Object> possibleValues(ScriptValueProviderConfiguration configuration) {
        return scriptServices.stream().filter(s -> s.accepts(configuration.getScript())).findFirst()
                .map(s -> s.executeScriptValueProvider(configuration)).orElse(Collections.emptyList());
    }
}
