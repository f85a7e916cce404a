/*
 * Manages Configuration items stored through ConfigurationRepository and publishes a created,
 * updated or deleted event after each write. Creates take a fresh id under the custom
 * configuration root from CiIdService. Both creates and updates fix internal references and run
 * password-property replacement before persisting. The create path has no original to compare
 * against, while the update path has the stored item. Type-based searches reject any type that is
 * not a Configuration or a subtype of one.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.events.ConfigurationCreatedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationDeletedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharedConfigurationService {

    private CiIdService ciIdService;

    private ConfigurationRepository configurationRepository;

    private XLReleaseEventBus eventBus;

    @Autowired
    public SharedConfigurationService(final CiIdService ciIdService,
                                      final ConfigurationRepository configurationRepository,
                                      final XLReleaseEventBus eventBus) {
        this.ciIdService = ciIdService;
        this.configurationRepository = configurationRepository;
        this.eventBus = eventBus;
    }

    @Timed
    public boolean exists(final String configurationInstanceId) {
        return configurationRepository.exists(configurationInstanceId);
    }

    @Timed
    public Configuration findById(final String configurationInstanceId) {
        return configurationRepository.read(configurationInstanceId);
    }

    @Timed
    public List<Configuration> findAll() {
        // Passes the base Configuration type with null title and folder id and folderOnly false,
        // the same defaults the two-argument search uses.
        return configurationRepository.findAllByTypeAndTitle(Type.valueOf(Configuration.class), null, null, false);
    }

    @Timed
    public List<Configuration> searchByTypeAndTitle(final Type configurationType, final String title) {
        // Fails with IllegalArgumentException before any repository query if the type is not a
        // Configuration type.
        checkIsConfigurationType(configurationType);
        return configurationRepository.findAllByTypeAndTitle(configurationType, title, null, false);
    }

    @Timed
    public List<Configuration> searchByTypeAndTitle(final Type configurationType, final String title, final String folderId, final boolean folderOnly) {
        checkIsConfigurationType(configurationType);
        return configurationRepository.findAllByTypeAndTitle(configurationType, title, folderId, folderOnly);
    }

    @Timed
    public List<Descriptor> findAllConfigurationDescriptors() {
        final Type configurationType = Type.valueOf(Configuration.class);
        Collection<Type> allTypes = DescriptorRegistry.getSubtypes(configurationType);
        // Only subtypes with non-virtual descriptors are returned, so virtual types never show up
        // in the list of descriptors offered.
        return allTypes.stream().filter(type -> !type.getDescriptor().isVirtual()).map(Type::getDescriptor).collect(Collectors.toList());
    }

    @Timed
    public Configuration update(final String configurationInstanceId, final Configuration configuration) {
        // The stored item is read first so that password replacement can compare against its
        // values. The id from the path then overrides whatever id the payload carried.
        final Configuration original = findById(configurationInstanceId);
        configuration.setId(configurationInstanceId);
        CiHelper.fixUpInternalReferences(configuration);
        PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava(Optional.of(original), configuration);
        configurationRepository.update(configuration);
        // The event is published only after the repository update returns; if the update throws,
        // no event is sent.
        eventBus.publish(new ConfigurationUpdatedEvent(configuration));
        return configuration;
    }

    @Timed
    public Configuration create(final Configuration configuration) {
        final String id = getUniqueId(Ids.CUSTOM_CONFIGURATION_ROOT);
        configuration.setId(id);
        CiHelper.fixUpInternalReferences(configuration);
        // Optional.empty() tells the password step there is no stored item to compare against,
        // unlike the update path.
        PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava(Optional.empty(), configuration);
        configurationRepository.create(configuration);
        eventBus.publish(new ConfigurationCreatedEvent(configuration));
        return configuration;
    }

    @Timed
    public void delete(final String configurationInstanceId) {
        // The item is read before deletion so the deleted event can carry its contents.
        final Configuration conf = configurationRepository.read(configurationInstanceId);
        configurationRepository.delete(configurationInstanceId);
        eventBus.publish(new ConfigurationDeletedEvent(conf));
    }

    private String getUniqueId(final String parentId) {
        return ciIdService.getUniqueId(Type.valueOf(Configuration.class), parentId);
    }

    private void checkIsConfigurationType(final Type configurationType) {
        // instanceOf accepts the base type and all of its subtypes.
        boolean typeIsConfiguration = configurationType.instanceOf(Type.valueOf(Configuration.class));
        if (!typeIsConfiguration) {
            throw new IllegalArgumentException(String.format("Type '%s' is not a Configuration type", configurationType));
        }
    }
}
