// Stands in for the maker's library: an item described by the type registry.
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

public interface ConfigurationItem {

    String getId();

    void setId(String id);

    Type getType();

    boolean hasProperty(String name);

    <T> T getProperty(String name);

    void setProperty(String name, Object value);
}
