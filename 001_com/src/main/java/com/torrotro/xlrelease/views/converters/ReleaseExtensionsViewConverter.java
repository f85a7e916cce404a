package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.ReleaseExtension;
import com.torrotro.xlrelease.views.ReleaseExtensionView;

import org.springframework.stereotype.Component;

/**
 * Shows a release extension with the values of its properties; a property that refers to another
 * item is shown by the id of that item.
 */
@Component
public class ReleaseExtensionsViewConverter {

    public ReleaseExtensionView toView(ReleaseExtension extension) {
        ReleaseExtensionView view = new ReleaseExtensionView();
        view.setId(extension.getId());
        view.setType(extension.getType().toString());
        for (PropertyDescriptor pd : extension.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(extension);
            view.getProperties().put(pd.getName(), value instanceof ConfigurationItem ? ((ConfigurationItem) value).getId() : value);
        }
        return view;
    }
}
