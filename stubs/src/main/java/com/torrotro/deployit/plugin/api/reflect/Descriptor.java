// Stands in for the maker's library: what the type registry knows of one type.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Descriptor {
    private final Type type;
    private final Class<? extends ConfigurationItem> javaClass;
    private final Type superType;
    private final boolean virtual;
    private final String description;
    private final String label;
    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();

    Descriptor(Type type, Class<? extends ConfigurationItem> javaClass, Descriptor superDescriptor, boolean virtual, String description, String label) {
        this.type = type;
        this.javaClass = javaClass;
        this.superType = superDescriptor == null ? null : superDescriptor.getType();
        this.virtual = virtual;
        this.description = description;
        this.label = label == null || label.isEmpty() ? type.getName() : label;
        if (superDescriptor != null) {
            properties.putAll(superDescriptor.properties);
        }
    }

    void addPropertyDescriptor(PropertyDescriptor pd) {
        properties.put(pd.getName(), pd);
    }

    public Type getType() {
        return type;
    }

    Class<? extends ConfigurationItem> getJavaClass() {
        return javaClass;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public boolean isVirtual() {
        return virtual;
    }

    /** Inherited properties first, in the order of their declaration. */
    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return Collections.unmodifiableCollection(properties.values());
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties.get(name);
    }

    /** The super types, nearest first. */
    public List<Type> getSuperClasses() {
        List<Type> result = new ArrayList<>();
        for (Type t = superType; t != null; t = t.getDescriptor().superType) {
            result.add(t);
        }
        return result;
    }

    public boolean isAssignableTo(Type other) {
        return type.equals(other) || getSuperClasses().contains(other);
    }

    public boolean isAssignableTo(Class<?> clazz) {
        return clazz.isAssignableFrom(javaClass);
    }

    /** A new item of this type with the given id and the default values of its properties. */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        if (virtual) {
            throw new IllegalStateException("Cannot instantiate virtual type " + type);
        }
        try {
            java.lang.reflect.Constructor<? extends ConfigurationItem> constructor = javaClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            ConfigurationItem ci = constructor.newInstance();
            if (ci instanceof BaseConfigurationItem && !Type.valueOf(javaClass).equals(type)) {
                ((BaseConfigurationItem) ci).setType(type);
            }
            ci.setId(id);
            for (PropertyDescriptor pd : properties.values()) {
                pd.applyDefault(ci);
            }
            return (T) ci;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate type " + type, e);
        }
    }

    @Override
    public String toString() {
        return "Descriptor[" + type + "]";
    }
}
