// Stands in for the maker's library: writes configuration items to a CiWriter and reads them from a CiReader through the type registry.
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.joda.time.DateTime;

/**
 * Children (a CI property marked nested, a set or list of CIs marked asContainment) are written inline;
 * every other CI value is written as its id and, when read, set by resolveReferences once all items are read.
 * One converter reads one batch: references resolve to the items of the batch first, then to the repository.
 */
public class ConfigurationItemConverter {
    private final Map<String, ConfigurationItem> readCIs = new HashMap<>();
    private final List<CiReference> references = new ArrayList<>();
    private int depth;

    public void writeCi(ConfigurationItem ci, CiWriter writer) {
        writeCi(ci, writer, Integer.MAX_VALUE);
    }

    /** Children from nesting level ciRefsFromLevel on (the item itself is level 0) are written as references. */
    public void writeCi(ConfigurationItem validated, CiWriter writer, int ciRefsFromLevel) {
        ConfigurationItem ci = validated instanceof ValidatedConfigurationItem ? ((ValidatedConfigurationItem) validated).getWrapped() : validated;
        writer.startCi(ci.getType().toString(), ci.getId());
        if (ci instanceof BaseConfigurationItem) {
            BaseConfigurationItem base = (BaseConfigurationItem) ci;
            if (base.get$token() != null) {
                writer.token(base.get$token());
            }
            if (base.get$ciAttributes() != null) {
                writer.ciAttributes(base.get$ciAttributes());
            }
        }
        writeValidationMessages(validated, writer);
        writeProperties(ci, writer, ciRefsFromLevel);
        writer.endCi();
    }

    protected void writeValidationMessages(ConfigurationItem ci, CiWriter writer) {
        if (ci instanceof ValidatedConfigurationItem && !((ValidatedConfigurationItem) ci).getValidations().isEmpty()) {
            writer.validationMessages(((ValidatedConfigurationItem) ci).getValidations());
        }
    }

    protected void writeProperties(ConfigurationItem ci, CiWriter writer, int ciRefsFromLevel) {
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            boolean many = pd.getKind() == PropertyKind.SET_OF_CI || pd.getKind() == PropertyKind.LIST_OF_CI
                    || pd.getKind() == PropertyKind.SET_OF_STRING || pd.getKind() == PropertyKind.LIST_OF_STRING
                    || pd.getKind() == PropertyKind.MAP_STRING_STRING;
            if (value == null && (many || pd.getKind() == PropertyKind.CI)) {
                continue;
            }
            writer.startProperty(pd.getName());
            switch (pd.getKind()) {
                case CI:
                    if (pd.isNested() && depth + 1 < ciRefsFromLevel) {
                        writeChild((ConfigurationItem) value, writer, ciRefsFromLevel);
                    } else {
                        writeCiProperty(value, pd, writer);
                    }
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    if (pd.isAsContainment() && depth + 1 < ciRefsFromLevel) {
                        writer.startList();
                        for (Object child : (Collection<?>) value) {
                            writeChild((ConfigurationItem) child, writer, ciRefsFromLevel);
                        }
                        writer.endList();
                    } else {
                        List<String> ids = new ArrayList<>();
                        for (Object item : (Collection<?>) value) {
                            ids.add(((ConfigurationItem) item).getId());
                        }
                        writer.ciReferences(ids);
                    }
                    break;
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    writer.valuesAsStrings((Collection<?>) value);
                    break;
                case MAP_STRING_STRING:
                    writer.mapAsStrings((Map<?, ?>) value);
                    break;
                case DATE:
                    writer.valueAsString(dateText(value));
                    break;
                case STRING:
                    writeStringProperty(value, pd, writer);
                    break;
                default:
                    writer.valueAsString(value instanceof Enum ? ((Enum<?>) value).name() : value);
            }
            writer.endProperty();
        }
    }

    private void writeChild(ConfigurationItem child, CiWriter writer, int ciRefsFromLevel) {
        depth++;
        try {
            writeCi(child, writer, ciRefsFromLevel);
        } finally {
            depth--;
        }
    }

    /** Writes a CI value that is no child: its id. */
    protected void writeCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.ciReference(((ConfigurationItem) value).getId());
    }

    protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.valueAsString(value);
    }

    private static String dateText(Object value) {
        if (value == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value instanceof DateTime ? ((DateTime) value).toDate() : (Date) value);
        return DatatypeConverter.printDateTime(calendar);
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T readCi(CiReader reader) {
        Descriptor descriptor = Type.valueOf(reader.getType()).getDescriptor();
        ConfigurationItem ci = descriptor.newInstance(reader.getId());
        if (ci instanceof BaseConfigurationItem) {
            ((BaseConfigurationItem) ci).set$token(reader.getToken());
            if (reader.getCiAttributes() != null) {
                ((BaseConfigurationItem) ci).set$ciAttributes(reader.getCiAttributes());
            }
        }
        if (ci.getId() != null) {
            readCIs.put(ci.getId(), ci);
        }
        while (reader.hasMoreProperties()) {
            reader.moveIntoProperty();
            readProperty(reader, descriptor, ci);
            reader.moveOutOfProperty();
        }
        return (T) ci;
    }

    protected void readProperty(CiReader reader, Descriptor descriptor, ConfigurationItem configurationItem) {
        String name = reader.getCurrentPropertyName();
        if ("validation-messages".equals(name) || "external-properties".equals(name)) {
            return;
        }
        PropertyDescriptor pd = descriptor.getPropertyDescriptor(name);
        if (pd == null) {
            throw new IllegalStateException(String.format("Encountered unknown ConfigurationItem property %s.%s", descriptor.getType(), name));
        }
        switch (pd.getKind()) {
            case CI:
                if (reader.isCiReference()) {
                    String id = reader.getCiReference();
                    if (id != null) {
                        references.add(new CiReference(configurationItem, pd, Collections.singletonList(id)));
                    }
                } else {
                    pd.set(configurationItem, readCi(reader.moveIntoNestedProperty()));
                }
                break;
            case SET_OF_CI:
            case LIST_OF_CI:
                List<ConfigurationItem> children = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                CiListReader list = reader.getCurrentCiListReader();
                while (list.hasMoreChildren()) {
                    list.moveIntoChild();
                    CiReader child = list.getCurrentCiReader();
                    if (child.isCiReference()) {
                        ids.add(child.getCiReference());
                    } else {
                        children.add(readCi(child));
                    }
                    list.moveOutOfChild();
                }
                if (ids.isEmpty()) {
                    pd.set(configurationItem, children);
                } else {
                    references.add(new CiReference(configurationItem, pd, ids));
                }
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                pd.set(configurationItem, reader.getStringValues());
                break;
            case MAP_STRING_STRING:
                pd.set(configurationItem, reader.getStringMap());
                break;
            default:
                readStringProperty(configurationItem, pd, reader);
        }
    }

    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        propertyDescriptor.set(configurationItem, reader.getStringValue());
    }

    /**
     * Sets every reference read so far: to an item of this batch with that id, else to the repository's (none when the
     * repository is null); unknown ids are left out.
     */
    public void resolveReferences(Repository repository) {
        for (CiReference reference : references) {
            List<ConfigurationItem> resolved = new ArrayList<>();
            for (String id : reference.getIds()) {
                ConfigurationItem ci = readCIs.containsKey(id) || repository == null ? readCIs.get(id) : repository.read(id);
                if (ci != null) {
                    resolved.add(ci);
                }
            }
            reference.set(resolved);
        }
    }

    public Map<String, ConfigurationItem> getReadCIs() {
        return readCIs;
    }

    public List<CiReference> getReferences() {
        return references;
    }
}
