/*
 * Converts between Configuration and ConfigurationView through the copying helpers of
 * BaseConfigurationItemViewConverter, built here with the configuration repository. toView and
 * fromView make the full mapping, each way. toAnonymizedView skips those helpers and sets three
 * fields by hand.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.views.ConfigurationView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts shared configurations to and from their views.
 */
@Component
public class ConfigurationItemViewConverter extends BaseConfigurationItemViewConverter {

    @Autowired
    public ConfigurationItemViewConverter(ConfigurationRepository configurationRepository) {
        super(configurationRepository);
    }

    /**
     * Starts from an empty view and lets the inherited fillView copy the configuration into it.
     */
    public ConfigurationView toView(Configuration configuration) {
        ConfigurationView view = new ConfigurationView();
        fillView(view, configuration);
        return view;
    }

    /**
     * Only what tells the configurations apart (id, type and title), for callers that may not see
     * their settings.
     */
    public ConfigurationView toAnonymizedView(Configuration configuration) {
        ConfigurationView view = new ConfigurationView();
        view.setId(configuration.getId());
        // The type goes into the view as its string form.
        view.setType(configuration.getType().toString());
        view.setTitle(configuration.getTitle());
        return view;
    }

    /**
     * newInstance creates the configuration object that fillItem then writes into, so the two
     * calls must keep this order.
     */
    public Configuration fromView(ConfigurationView view) {
        Configuration configuration = newInstance(view);
        fillItem(configuration, view);
        return configuration;
    }
}
