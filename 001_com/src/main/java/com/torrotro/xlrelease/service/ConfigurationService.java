/*
 * Reads and writes server settings through the configuration repository, and publishes an event on
 * the event bus after each write. createOrUpdate chooses between update and create by whether the
 * id is already stored, and publishes the matching updated or created event. The task access and
 * custom logo methods run their own checks and then go through createOrUpdate. Deletion reads the
 * stored item before removing it so that the deleted event can carry it. The theme getter falls
 * back to a default instance built from the type descriptor when nothing is stored under the theme
 * id.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.configuration.CustomLogoContentType;
import com.torrotro.xlrelease.configuration.CustomLogoSettings;
import com.torrotro.xlrelease.configuration.TaskAccess;
import com.torrotro.xlrelease.configuration.ThemeSettings;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.events.ConfigurationCreatedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationDeletedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Stores the settings of the server, each under its fixed id, and publishes a created, updated or deleted event
 * after each write.
 */
@Service
public class ConfigurationService {

    private final ConfigurationRepository configurationRepository;
    private final XLReleaseEventBus eventBus;

    @Autowired
    public ConfigurationService(ConfigurationRepository configurationRepository, XLReleaseEventBus eventBus) {
        this.configurationRepository = configurationRepository;
        this.eventBus = eventBus;
    }

    /**
     * The stored theme, or the default one while none is stored.
     */
    @Timed
    public ThemeSettings getThemeSettings() {
        // The existence check comes first so that an unstored theme yields a new default built
        // from the descriptor instead of a repository read; this method does not store that
        // default.
        if (configurationRepository.exists(ThemeSettings.THEME_SETTINGS_ID)) {
            return configurationRepository.read(ThemeSettings.THEME_SETTINGS_ID);
        }
        return Type.valueOf(ThemeSettings.class).getDescriptor().newInstance(ThemeSettings.THEME_SETTINGS_ID);
    }

    @Timed
    public BaseConfiguration createOrUpdate(String id, BaseConfiguration configuration) {
        // Only archiving settings have their cron schedule checked, against Spring's
        // CronExpression, and the check runs before the id is set or anything is written.
        if (configuration instanceof ArchivingSettings) {
            String schedule = ((ArchivingSettings) configuration).getArchivingJobCronSchedule();
            checkArgument(CronExpression.isValidExpression(schedule), "'%s' is no cron expression", schedule);
        }
        // The given id replaces any id the object carries, and the same object is then stored,
        // published and returned.
        configuration.setId(id);
        if (configurationRepository.exists(id)) {
            configurationRepository.update(configuration);
            eventBus.publish(new ConfigurationUpdatedEvent(configuration));
        } else {
            configurationRepository.create(configuration);
            eventBus.publish(new ConfigurationCreatedEvent(configuration));
        }
        return configuration;
    }

    @Timed
    public TaskAccess createOrUpdate(TaskAccess taskAccess) {
        // Uses the id the task access object already carries, unlike the general call, which takes
        // the id separately.
        return (TaskAccess) createOrUpdate(taskAccess.getId(), taskAccess);
    }

    @Timed
    public void delete(String id) {
        // The configuration is read before the delete so that the deleted event can carry the
        // removed item.
        BaseConfiguration configuration = configurationRepository.read(id);
        configurationRepository.delete(id);
        eventBus.publish(new ConfigurationDeletedEvent(configuration));
    }

    /**
     * Only images that browsers show are taken.
     */
    @Timed
    public CustomLogoSettings saveCustomLogo(CustomLogoSettings customLogoSettings) {
        // The content type must be one CustomLogoContentType accepts as a browser type; the
        // message lists the accepted types next to the rejected one.
        checkArgument(CustomLogoContentType.isBrowserType(customLogoSettings.getContentType()),
                "The logo must be one of %s, not '%s'", CustomLogoContentType.getBrowserTypes(), customLogoSettings.getContentType());
        return (CustomLogoSettings) createOrUpdate(CustomLogoSettings.CUSTOM_LOGO_SETTINGS_ID, customLogoSettings);
    }
}
