package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ExternalProperty;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

/**
 * Presents one live configuration item as a CiReader, so the converter can rebuild it property by
 * property. The caller checks hasMoreProperties, then calls moveIntoProperty; after that, each
 * value getter reads currentProperty from ci. Until the first moveIntoProperty, currentProperty is
 * null and the getters fail, except isCiReference, which returns false. Nested items get their own
 * reader, and collection properties get list readers.
 */
public class CiMemoryReader implements CiReader {

    protected final ConfigurationItem ci;
    private final Iterator<PropertyDescriptor> propertyIterator;
    private final Type targetType;
    private PropertyDescriptor currentProperty;

    /**
     * Walks every property that the item's own type declares.
     */
    public CiMemoryReader(ConfigurationItem ci) {
        this.ci = ci;
        this.targetType = this.ci.getType();
        this.propertyIterator = targetType.getDescriptor().getPropertyDescriptors().iterator();
    }

    /**
     * Reports targetType but walks only the properties of targetType that ci also has, so a
     * property of the target type that the source lacks is never visited.
     */
    public CiMemoryReader(ConfigurationItem ci, Type targetType) {
        this.ci = ci;
        this.targetType = targetType;
        this.propertyIterator = targetType.getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> ci.hasProperty(pd.getName())).iterator();
    }

    @Override
    public String getType() {
        return targetType.toString();
    }

    @Override
    public String getId() {
        return ci.getId();
    }

    @Override
    public String getToken() {
        if (ci instanceof BaseConfigurationItem) {
            // Returns null when ci is not a BaseConfigurationItem.
            return ((BaseConfigurationItem) ci).get$token();
        }

        return null;
    }

    @Override
    public CiAttributes getCiAttributes() {
        if (ci instanceof BaseConfigurationItem) {
            return ((BaseConfigurationItem) ci).get$ciAttributes();
        }

        return null;
    }

    @Override
    public boolean hasMoreProperties() {
        return propertyIterator.hasNext();
    }

    @Override
    public void moveIntoProperty() {
        currentProperty = propertyIterator.next();
    }

    @Override
    public CiReader moveIntoNestedProperty() {
        // The nested reader uses the nested item's own type, not targetType.
        ConfigurationItem nestedCi = (ConfigurationItem) currentProperty.get(ci);
        return new CiMemoryReader(nestedCi);
    }

    @Override
    public void moveOutOfProperty() {
        // do nothing in a memory reader
    }

    @Override
    public String getCurrentPropertyName() {
        return currentProperty.getName();
    }

    /**
     * Dates come out as an XML Schema dateTime in the default time zone, referenced items come out
     * as their id, and anything else comes out as String.valueOf; a null value stays null.
     */
    @Override
    public String getStringValue() {
        Object value = currentProperty.get(ci);

        if (value == null) {
            return null;
        } else if (value instanceof Date) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime((Date) value);

            return DatatypeConverter.printDateTime(calendar);
        } else if (value instanceof ConfigurationItem) {
            return ((ConfigurationItem) value).getId();
        }

        return String.valueOf(value);
    }

    @Override
    public List<String> getStringValues() {
        Collection<String> values = (Collection<String>) currentProperty.get(ci);
        // Returns a copy, so the converter's list is not the item's own collection.
        return values == null ? null : new ArrayList<>(values);
    }

    @Override
    public Map<String, String> getStringMap() {
        Map<String, String> values = (Map<String, String>) currentProperty.get(ci);
        // LinkedHashMap keeps the source map's entry order.
        return values == null ? null : new LinkedHashMap<>(values);
    }

    @Override
    public boolean isCiReference() {
        // A CI-kind property is a reference when it is null or points to an item that is not a
        // child of ci through one of its child properties; a child is read as a nested item
        // instead.
        if (currentProperty != null && currentProperty.getKind() == PropertyKind.CI) {
            ConfigurationItem value = (ConfigurationItem) currentProperty.get(ci);
            if (value == null || !CiHelper.isChildViaOneOfChildProperties(value, ci)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getCiReference() {
        return getStringValue();
    }

    @Override
    public List<String> getCiReferences() {
        return getStringValues();
    }

    @Override
    public CiListReader getCurrentCiListReader() {
        Collection<ConfigurationItem> referencedCis = (Collection<ConfigurationItem>) currentProperty.get(ci);
        // Containment collections are read as full items, and other collections only as
        // references.
        if (currentProperty.isAsContainment()) {
            return new CiListMemoryReader(referencedCis);
        } else {
            return new CiListAsReferencesReader(referencedCis);
        }
    }

    @Override
    public List<ValidationMessage> getValidationMessages() {
        return Collections.emptyList();
    }

    @Override
    public Map<String, ExternalProperty> getExternalProperties() {
        return new HashMap<>();
    }
}
