// Stands in for the maker's library: a type name "prefix.Name" of the type registry.
package com.torrotro.deployit.plugin.api.reflect;

import com.fasterxml.jackson.annotation.JsonValue;

public final class Type {
    private final String prefix;
    private final String name;

    private Type(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    /** The type of a class: the prefix of its package (see DescriptorRegistry) and its simple name. */
    public static Type valueOf(Class<?> clazz) {
        return new Type(DescriptorRegistry.prefixOf(clazz), clazz.getSimpleName());
    }

    public static Type valueOf(String typeName) {
        int dot = typeName.lastIndexOf('.');
        if (dot <= 0) {
            throw new IllegalArgumentException("Type name must be 'prefix.Name': " + typeName);
        }
        return new Type(typeName.substring(0, dot), typeName.substring(dot + 1));
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public boolean exists() {
        return DescriptorRegistry.exists(this);
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    /** True for a proper subtype of the given type. */
    public boolean isSubTypeOf(Type superType) {
        return getDescriptor().getSuperClasses().contains(superType);
    }

    /** True for the given type itself and its subtypes. */
    public boolean instanceOf(Type superType) {
        return equals(superType) || isSubTypeOf(superType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @JsonValue
    @Override
    public String toString() {
        return prefix + "." + name;
    }
}
