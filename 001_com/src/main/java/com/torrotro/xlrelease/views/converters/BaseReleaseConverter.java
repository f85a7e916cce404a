/*
 * Shared helpers that copy caller-selected descriptor properties and extensions of a release onto
 * a view; subclasses supply the converter used for extensions.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseExtension;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.views.BaseView;
import com.torrotro.xlrelease.views.ReleaseExtensionView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

abstract class BaseReleaseConverter {

    protected abstract ReleaseExtensionsViewConverter getReleaseExtensionsViewConverter();

    /**
     * Only descriptor properties whose names appear in the list are included; unknown names are
     * ignored, and an empty list gives an empty map. The view gets a new map on each call.
     */
    protected void populateSyntheticProperties(Release release, BaseView view, List<String> properties) {
        Map<String, Object> syntheticProperties = new HashMap<>();
        release.getType().getDescriptor().getPropertyDescriptors().stream()
                .filter((pd) -> properties.contains(pd.getName()))
                .forEach((pd) -> {
                    // CI properties are reduced to the referenced item's id, or null when unset.
                    if (pd.getKind() == PropertyKind.CI) {
                        ConfigurationItem ci = (ConfigurationItem) pd.get(release);
                        syntheticProperties.put(pd.getName(), null != ci ? ci.getId() : null);
                    }
                    else {
                        syntheticProperties.put(pd.getName(), pd.get(release));
                    }
                });
        view.setSyntheticProperties(syntheticProperties);
    }

    protected void populateExtensions(Release release, BaseView view, List<String> extensions) {
        List<ReleaseExtension> releaseExtensions = release.getExtensions();
        Map<String, ReleaseExtensionView> extensionMap = new HashMap<>();
        // For each requested name, takes the first release extension whose Ids.getName result
        // equals it; names with no match are left out of the map rather than mapped to null.
        extensions.forEach((extension) -> {
            Optional<ReleaseExtension> e = releaseExtensions.stream().filter(
                    (ReleaseExtension releaseExtension) -> Ids.getName(releaseExtension.getId()).equals(extension))
                    .findFirst();
            e.ifPresent((releaseExtension) -> {
                extensionMap
                        .put(extension, getReleaseExtensionsViewConverter().toView(releaseExtension));
            });

        });
        view.setExtensions(extensionMap);
    }
}
