// Stands in for the maker's library: one property of a type, read and written by reflection on its field.
package com.torrotro.deployit.plugin.api.reflect;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.joda.time.DateTime;

public class PropertyDescriptor {
    private final Type declaringType;
    private final String name;
    private final PropertyKind kind;
    private final Type referencedType;
    private final List<String> enumValues;
    /** Null for a property that a type definition file adds; its value is kept in the item. */
    private final Field field;
    private String label;
    private String description = "";
    private String category = "Common";
    private String defaultValue;
    private boolean required;
    private boolean hidden;
    private boolean password;
    private boolean asContainment;
    private boolean nested;
    private boolean readonly;
    private boolean isTransient;
    private Property.Size size = Property.Size.DEFAULT;

    /** A property declared by a field annotated with @Property. */
    PropertyDescriptor(Type declaringType, Field field, PropertyKind kind, Type referencedType) {
        Property p = field.getAnnotation(Property.class);
        this.declaringType = declaringType;
        this.name = field.getName();
        this.field = field;
        this.kind = kind;
        this.referencedType = referencedType;
        this.enumValues = kind == PropertyKind.ENUM
                ? Arrays.stream(field.getType().getEnumConstants()).map(c -> ((Enum<?>) c).name()).collect(Collectors.toList())
                : null;
        field.setAccessible(true);
        set(p.label(), p.description(), p.category(), p.defaultValue(), p.required(), p.hidden(), p.password(), p.asContainment(), p.nested(), p.readonly(), p.isTransient(), p.size());
    }

    /** A property added by a type definition file. */
    PropertyDescriptor(Type declaringType, String name, PropertyKind kind, Type referencedType, List<String> enumValues) {
        this.declaringType = declaringType;
        this.name = name;
        this.field = null;
        this.kind = kind;
        this.referencedType = referencedType;
        this.enumValues = enumValues;
    }

    void set(String label, String description, String category, String defaultValue, boolean required, boolean hidden, boolean password,
             boolean asContainment, boolean nested, boolean readonly, boolean isTransient, Property.Size size) {
        this.label = label == null || label.isEmpty() ? name : label;
        this.description = description;
        this.category = category;
        this.defaultValue = defaultValue == null || defaultValue.isEmpty() ? null : defaultValue;
        this.required = required;
        this.hidden = hidden;
        this.password = password;
        this.asContainment = asContainment;
        this.nested = nested;
        this.readonly = readonly;
        this.isTransient = isTransient;
        this.size = size;
    }

    public Object get(ConfigurationItem ci) {
        if (field == null) {
            return ((BaseConfigurationItem) ci).getSyntheticProperty(name);
        }
        try {
            return field.get(ci);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the value, converting text (as readers give it) and collections to the kind of this property. */
    public void set(ConfigurationItem ci, Object value) {
        Object converted = convert(value);
        if (field == null) {
            ((BaseConfigurationItem) ci).setSyntheticProperty(name, converted);
            return;
        }
        if (converted == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.set(ci, converted);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void applyDefault(ConfigurationItem ci) {
        if (defaultValue != null && (kind == PropertyKind.BOOLEAN || kind == PropertyKind.INTEGER || kind == PropertyKind.STRING
                || kind == PropertyKind.ENUM || kind == PropertyKind.DATE)) {
            set(ci, defaultValue);
        }
    }

    private Object convert(Object value) {
        Class<?> target = field == null ? null : field.getType();
        if (value instanceof String && kind != PropertyKind.STRING) {
            String text = (String) value;
            if (text.isEmpty()) {
                return null;
            }
            switch (kind) {
                case BOOLEAN:
                    return Boolean.valueOf(text);
                case INTEGER:
                    return target == long.class || target == Long.class ? (Object) Long.valueOf(text) : Integer.valueOf(text);
                case ENUM:
                    return target == null ? text : enumConstant(target, text);
                case DATE:
                    value = DatatypeConverter.parseDateTime(text).getTime();
                    break;
                default:
                    return value;
            }
        }
        if (value instanceof Date && target == DateTime.class) {
            return new DateTime(value);
        }
        if (value instanceof DateTime && target != DateTime.class) {
            return ((DateTime) value).toDate();
        }
        if (value instanceof Number && kind == PropertyKind.INTEGER) {
            return target == long.class || target == Long.class ? (Object) ((Number) value).longValue() : ((Number) value).intValue();
        }
        if (value instanceof Collection && (kind == PropertyKind.SET_OF_CI || kind == PropertyKind.SET_OF_STRING)) {
            return value instanceof Set ? value : new LinkedHashSet<>((Collection<?>) value);
        }
        if (value instanceof Collection && (kind == PropertyKind.LIST_OF_CI || kind == PropertyKind.LIST_OF_STRING)) {
            return value instanceof List ? value : new ArrayList<>((Collection<?>) value);
        }
        return value;
    }

    /** The constant of that name, or else the one whose toString is the text. */
    private static Object enumConstant(Class<?> enumClass, String text) {
        for (Object constant : enumClass.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(text)) {
                return constant;
            }
        }
        for (Object constant : enumClass.getEnumConstants()) {
            if (constant.toString().equals(text)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("No constant " + text + " in " + enumClass.getName());
    }

    /** The annotations on the property's field other than @Property. */
    @JsonIgnore
    public List<Annotation> getAnnotations() {
        if (field == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(field.getAnnotations()).filter(a -> !(a instanceof Property)).collect(Collectors.toList());
    }

    public String getName() {
        return name;
    }

    public String getFqn() {
        return declaringType + "." + name;
    }

    public PropertyKind getKind() {
        return kind;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    public List<String> getEnumValues() {
        return enumValues;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isAsContainment() {
        return asContainment;
    }

    public boolean isNested() {
        return nested;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public Property.Size getSize() {
        return size;
    }

    /**
     * Always false in this stub, so no property is marked for inspection. The library's descriptor
     * reports whether the property is declared as an inspection property.
     */
    public boolean isInspectionProperty() {
        return false;
    }

    /**
     * Always false in this stub, whatever the declaration says. The library's descriptor reports
     * whether the property must be set before an inspection.
     */
    public boolean isRequiredForInspection() {
        return false;
    }

    /**
     * Always null in this stub, even where input hints are declared. The library's descriptor
     * gives the property's declared hint, with its referenced type and suggested values.
     */
    public InputHint getInputHint() {
        return null;
    }

    @Override
    public String toString() {
        return getFqn();
    }
}
