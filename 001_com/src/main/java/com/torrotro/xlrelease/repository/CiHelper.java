package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Walks the tree of an item: its children are the values of its child properties (a CI property marked nested,
 * a set or list of CIs marked asContainment); every other CI value is a reference.
 */
public class CiHelper {

    /** The item itself and all items below it, parents before children. */
    public static List<ConfigurationItem> getNestedCis(ConfigurationItem ci) {
        List<ConfigurationItem> result = new ArrayList<>();
        collect(ci, result, Collections.newSetFromMap(new IdentityHashMap<>()));
        return result;
    }

    /** The items that the tree refers to and that are not part of it. */
    public static <T extends ConfigurationItem> Set<ConfigurationItem> getExternalReferences(T ci) {
        Set<ConfigurationItem> tree = Collections.newSetFromMap(new IdentityHashMap<>());
        tree.addAll(getNestedCis(ci));
        Set<ConfigurationItem> external = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ConfigurationItem item : tree) {
            for (PropertyDescriptor pd : item.getType().getDescriptor().getPropertyDescriptors()) {
                if (!isChildProperty(pd)) {
                    for (ConfigurationItem value : ciValues(item, pd)) {
                        if (!tree.contains(value)) {
                            external.add(value);
                        }
                    }
                }
            }
        }
        return external;
    }

    public static boolean isChildViaOneOfChildProperties(ConfigurationItem child, ConfigurationItem parent) {
        for (PropertyDescriptor pd : parent.getType().getDescriptor().getPropertyDescriptors()) {
            if (isChildProperty(pd) && ciValues(parent, pd).stream().anyMatch(value -> value == child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the item the new id, and each item below it an id under the new one in place of the old one.
     */
    public static void rewriteWithNewId(ConfigurationItem ci, String newId) {
        String oldId = ci.getId();
        for (ConfigurationItem item : getNestedCis(ci)) {
            if (item == ci) {
                item.setId(newId);
            } else if (oldId != null && item.getId() != null && item.getId().startsWith(oldId + Ids.SEPARATOR)) {
                item.setId(newId + item.getId().substring(oldId.length()));
            }
        }
    }

    /**
     * Drops the tokens of the item and of the items below it, so that they are stored as new.
     */
    public static void eraseTokens(ConfigurationItem ci) {
        getNestedCis(ci).stream().filter(BaseConfigurationItem.class::isInstance).forEach(item -> ((BaseConfigurationItem) item).set$token(null));
    }

    /**
     * Runs the action on each property, of the item and of the items below it, that the filter accepts.
     */
    public static void forFields(ConfigurationItem ci, Predicate<PropertyDescriptor> filter, BiConsumer<ConfigurationItem, PropertyDescriptor> action) {
        for (ConfigurationItem item : getNestedCis(ci)) {
            item.getType().getDescriptor().getPropertyDescriptors().stream().filter(filter).forEach(pd -> action.accept(item, pd));
        }
    }

    /**
     * Gives the items below a configuration that have no id, or one outside it, an id under the configuration's.
     */
    public static void fixUpInternalReferences(ConfigurationItem configuration) {
        String prefix = configuration.getId() + Ids.SEPARATOR;
        List<ConfigurationItem> children = getNestedCis(configuration);
        for (int i = 1; i < children.size(); i++) {
            ConfigurationItem child = children.get(i);
            if (child.getId() == null || !child.getId().startsWith(prefix)) {
                child.setId(prefix + (child.getId() == null ? child.getType().getName() + i : Ids.getName(child.getId())));
            }
        }
    }

    /**
     * Empties the child properties of the item, so that only its own properties are left.
     */
    public static void stripChildrenCis(ConfigurationItem ci) {
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (isChildProperty(pd)) {
                Object value = pd.get(ci);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else {
                    pd.set(ci, null);
                }
            }
        }
    }

    private static void collect(ConfigurationItem ci, List<ConfigurationItem> result, Set<ConfigurationItem> seen) {
        if (!seen.add(ci)) {
            return;
        }
        result.add(ci);
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (isChildProperty(pd)) {
                for (ConfigurationItem child : ciValues(ci, pd)) {
                    collect(child, result, seen);
                }
            }
        }
    }

    private static boolean isChildProperty(PropertyDescriptor pd) {
        return pd.getKind() == PropertyKind.CI ? pd.isNested()
                : (pd.getKind() == PropertyKind.SET_OF_CI || pd.getKind() == PropertyKind.LIST_OF_CI) && pd.isAsContainment();
    }

    @SuppressWarnings("unchecked")
    private static Collection<ConfigurationItem> ciValues(ConfigurationItem ci, PropertyDescriptor pd) {
        Object value = pd.get(ci);
        if (pd.getKind() == PropertyKind.CI) {
            return value == null ? Collections.emptyList() : Collections.singletonList((ConfigurationItem) value);
        } else if (pd.getKind() == PropertyKind.SET_OF_CI || pd.getKind() == PropertyKind.LIST_OF_CI) {
            return value == null ? Collections.emptyList() : (Collection<ConfigurationItem>) value;
        }
        return Collections.emptyList();
    }
}
