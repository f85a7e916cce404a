// Stands in for the maker's library: the usual base class of configuration items; properties go through the type registry.
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@Metadata(virtual = true)
public class BaseConfigurationItem implements ConfigurationItem {
    protected String id;
    /** Set only for types defined in type definition files, whose instances are of their nearest real class. */
    private Type type;
    private String token;
    private CiAttributes ciAttributes = new CiAttributes(null, null, null, null, null);
    /** Values of the properties that type definition files add. */
    private final Map<String, Object> syntheticProperties = new HashMap<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Type getType() {
        return type != null ? type : Type.valueOf(getClass());
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public boolean hasProperty(String name) {
        return getType().getDescriptor().getPropertyDescriptor(name) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        return (T) descriptorOf(name).get(this);
    }

    @Override
    public void setProperty(String name, Object value) {
        descriptorOf(name).set(this, value);
    }

    private PropertyDescriptor descriptorOf(String name) {
        PropertyDescriptor pd = getType().getDescriptor().getPropertyDescriptor(name);
        if (pd == null) {
            throw new IllegalArgumentException(String.format("Type %s has no property '%s'", getType(), name));
        }
        return pd;
    }

    public Object getSyntheticProperty(String name) {
        return syntheticProperties.get(name);
    }

    public void setSyntheticProperty(String name, Object value) {
        syntheticProperties.put(name, value);
    }

    public String get$token() {
        return token;
    }

    public void set$token(String token) {
        this.token = token;
    }

    public CiAttributes get$ciAttributes() {
        return ciAttributes;
    }

    public void set$ciAttributes(CiAttributes ciAttributes) {
        this.ciAttributes = ciAttributes;
    }

    /** Items are equal when they have the same type and id; an item without id equals only itself. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (id == null || !(o instanceof ConfigurationItem)) {
            return false;
        }
        ConfigurationItem other = (ConfigurationItem) o;
        return id.equals(other.getId()) && getType().equals(other.getType());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : Objects.hash(id);
    }

    @Override
    public String toString() {
        return getType() + "[" + id + "]";
    }
}
