package com.torrotro.deployit.plumbing.serialization;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xltype.serialization.CiReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A converter that resolves the references of what it read with a fallback: an id that is neither among the items
 * read nor in the repository is looked up as a portable reference, by type and title, among the shared
 * configurations of the folder of the resolution context and the global ones. A reference that is found nowhere is
 * left out.
 */
public interface ConfigurationItemReferenceResolver {

    ConfigurationRepository getConfigurationRepository();

    ResolutionContext getResolutionContext();

    List<CiReference> getReferences();

    Map<String, ConfigurationItem> getReadCIs();

    default void resolveReferencesWithFallback(Repository repository) {
        for (CiReference reference : getReferences()) {
            List<ConfigurationItem> resolved = new ArrayList<>();
            for (String id : reference.getIds()) {
                ConfigurationItem ci = getReadCIs().get(id);
                if (ci == null && repository != null) {
                    try {
                        ci = repository.read(id);
                    } catch (RuntimeException notFound) {
                        ci = null;
                    }
                }
                if (ci == null) {
                    ci = findByPortableReference(id);
                }
                if (ci != null) {
                    resolved.add(ci);
                }
            }
            reference.set(resolved);
        }
    }

    private ConfigurationItem findByPortableReference(String id) {
        if (PortableConfigurationReference.parse(id).isEmpty() || getConfigurationRepository() == null) {
            return null;
        }
        PortableConfigurationReference portable = PortableConfigurationReference.parse(id).get();
        String folderId = getResolutionContext() == null ? null : getResolutionContext().folderId();
        List<ConfigurationItem> found = getConfigurationRepository().findAllByTypeAndTitle(Type.valueOf(portable.type()), portable.title(), folderId, false);
        return found.stream().filter(ci -> folderId != null && ci instanceof BaseConfiguration && Objects.equals(folderId, ((BaseConfiguration) ci).getFolderId()))
                .findFirst().orElse(found.isEmpty() ? null : found.get(0));
    }
}
