// Stands in for the maker's library: a CI property read as ids, to be set once the ids are resolved.
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public class CiReference {
    private final ConfigurationItem ci;
    private final PropertyDescriptor property;
    private final List<String> ids;

    public CiReference(ConfigurationItem ci, PropertyDescriptor property, List<String> ids) {
        this.ci = ci;
        this.property = property;
        this.ids = ids;
    }

    public ConfigurationItem getCi() {
        return ci;
    }

    public PropertyDescriptor getProperty() {
        return property;
    }

    public List<String> getIds() {
        return ids;
    }

    /** Sets the resolved items: the first one for a CI property, all of them for a set or list. */
    public void set(List<ConfigurationItem> resolved) {
        if (property.getKind() == PropertyKind.CI) {
            property.set(ci, resolved.isEmpty() ? null : resolved.get(0));
        } else {
            property.set(ci, resolved);
        }
    }
}
