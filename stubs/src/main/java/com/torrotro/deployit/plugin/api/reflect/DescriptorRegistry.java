// Stands in for the maker's library: the type registry, filled from the item classes on the classpath and the type definition files.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Prefix;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * Boots on first use: every class under com.torrotro that extends BaseConfigurationItem becomes a type, then every
 * "type-definitions.json" resource on the classpath adds its types.
 */
public class DescriptorRegistry {
    public static final String SCANNED_PACKAGE = "com.torrotro";
    public static final String TYPE_DEFINITIONS = "type-definitions.json";

    private static final Logger logger = LoggerFactory.getLogger(DescriptorRegistry.class);
    private static final Map<String, String> prefixes = new ConcurrentHashMap<>();
    private static volatile Map<Type, Descriptor> descriptors;

    private DescriptorRegistry() {
    }

    public static Collection<Descriptor> getDescriptors() {
        return Collections.unmodifiableCollection(registry().values());
    }

    public static Descriptor getDescriptor(Type type) {
        Descriptor descriptor = registry().get(type);
        if (descriptor == null) {
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        return descriptor;
    }

    public static boolean exists(Type type) {
        return registry().containsKey(type);
    }

    /** All types below the given one, without the type itself. */
    public static Collection<Type> getSubtypes(Type type) {
        return registry().values().stream().filter(d -> d.getSuperClasses().contains(type)).map(Descriptor::getType).collect(Collectors.toList());
    }

    public static void boot() {
        registry();
    }

    private static Map<Type, Descriptor> registry() {
        if (descriptors == null) {
            synchronized (DescriptorRegistry.class) {
                if (descriptors == null) {
                    Map<Type, Descriptor> found = new LinkedHashMap<>();
                    ClassLoader loader = classLoader();
                    for (Class<? extends ConfigurationItem> clazz : scan(loader)) {
                        register(clazz, found);
                    }
                    readTypeDefinitions(loader, found);
                    descriptors = found;
                }
            }
        }
        return descriptors;
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : DescriptorRegistry.class.getClassLoader();
    }

    @SuppressWarnings("unchecked")
    private static List<Class<? extends ConfigurationItem>> scan(ClassLoader loader) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
                return definition.getMetadata().isIndependent() && !definition.getMetadata().isInterface();
            }
        };
        scanner.setResourceLoader(new DefaultResourceLoader(loader));
        scanner.addIncludeFilter(new AssignableTypeFilter(BaseConfigurationItem.class));
        List<Class<? extends ConfigurationItem>> classes = new ArrayList<>();
        for (BeanDefinition definition : scanner.findCandidateComponents(SCANNED_PACKAGE)) {
            try {
                classes.add((Class<? extends ConfigurationItem>) Class.forName(definition.getBeanClassName(), false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                logger.warn("Skipping type class {}: {}", definition.getBeanClassName(), e.toString());
            }
        }
        return classes;
    }

    @SuppressWarnings("unchecked")
    private static Descriptor register(Class<? extends ConfigurationItem> clazz, Map<Type, Descriptor> found) {
        Type type = Type.valueOf(clazz);
        Descriptor descriptor = found.get(type);
        if (descriptor != null) {
            return descriptor;
        }
        Class<?> superClass = clazz.getSuperclass();
        Descriptor superDescriptor = superClass != null && ConfigurationItem.class.isAssignableFrom(superClass)
                ? register((Class<? extends ConfigurationItem>) superClass, found) : null;
        Metadata metadata = clazz.getAnnotation(Metadata.class);
        boolean virtual = Modifier.isAbstract(clazz.getModifiers()) || metadata != null && metadata.virtual();
        descriptor = new Descriptor(type, clazz, superDescriptor, virtual,
                metadata != null ? metadata.description() : "Description unavailable", metadata != null ? metadata.label() : null);
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(Property.class)) {
                PropertyDescriptor pd = propertyOf(type, field);
                if (pd != null) {
                    descriptor.addPropertyDescriptor(pd);
                }
            }
        }
        found.put(type, descriptor);
        return descriptor;
    }

    @SuppressWarnings("unchecked")
    private static PropertyDescriptor propertyOf(Type type, Field field) {
        Class<?> t = field.getType();
        if (t == boolean.class || t == Boolean.class) {
            return new PropertyDescriptor(type, field, PropertyKind.BOOLEAN, null);
        } else if (t == int.class || t == Integer.class || t == long.class || t == Long.class) {
            return new PropertyDescriptor(type, field, PropertyKind.INTEGER, null);
        } else if (t == String.class) {
            return new PropertyDescriptor(type, field, PropertyKind.STRING, null);
        } else if (t == Date.class || t == DateTime.class) {
            return new PropertyDescriptor(type, field, PropertyKind.DATE, null);
        } else if (t.isEnum()) {
            return new PropertyDescriptor(type, field, PropertyKind.ENUM, null);
        } else if (ConfigurationItem.class.isAssignableFrom(t)) {
            return new PropertyDescriptor(type, field, PropertyKind.CI, Type.valueOf(t));
        } else if (Map.class.isAssignableFrom(t)) {
            return new PropertyDescriptor(type, field, PropertyKind.MAP_STRING_STRING, null);
        } else if ((List.class.isAssignableFrom(t) || Set.class.isAssignableFrom(t)) && field.getGenericType() instanceof ParameterizedType) {
            java.lang.reflect.Type element = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            if (element instanceof ParameterizedType) {
                element = ((ParameterizedType) element).getRawType();
            }
            boolean list = List.class.isAssignableFrom(t);
            if (element == String.class) {
                return new PropertyDescriptor(type, field, list ? PropertyKind.LIST_OF_STRING : PropertyKind.SET_OF_STRING, null);
            } else if (element instanceof Class && ConfigurationItem.class.isAssignableFrom((Class<?>) element)) {
                return new PropertyDescriptor(type, field, list ? PropertyKind.LIST_OF_CI : PropertyKind.SET_OF_CI, Type.valueOf((Class<?>) element));
            }
        }
        logger.warn("Property {}.{} of unsupported Java type {} is left out", type, field.getName(), field.getGenericType());
        return null;
    }

    /**
     * Reads the type definition files: a JSON array of {"type", "extends", "virtual", "label", "description",
     * "properties": [{"name", "kind", "label", "description", "category", "default", "required", "hidden",
     * "password", "asContainment", "nested", "size", "referencedType", "enumValues"}]}. A type may extend a type of
     * an earlier file or an earlier entry; its instances are of the Java class of its nearest class-based super type.
     */
    private static void readTypeDefinitions(ClassLoader loader, Map<Type, Descriptor> found) {
        try {
            // This stub reads its added types only from JSON resources with this name. The library
            // takes synthetic types from XML type definition files instead.
            Enumeration<URL> resources = loader.getResources(TYPE_DEFINITIONS);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8); JsonReader json = Json.createReader(reader)) {
                    for (JsonObject definition : json.readArray().getValuesAs(JsonObject.class)) {
                        register(definition, found);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + TYPE_DEFINITIONS, e);
        }
    }

    private static void register(JsonObject definition, Map<Type, Descriptor> found) {
        Type type = Type.valueOf(definition.getString("type"));
        Descriptor superDescriptor = found.get(Type.valueOf(definition.getString("extends")));
        if (superDescriptor == null) {
            throw new IllegalStateException("Type " + type + " extends unknown type " + definition.getString("extends"));
        }
        Descriptor descriptor = new Descriptor(type, superDescriptor.getJavaClass(), superDescriptor, definition.getBoolean("virtual", false),
                definition.getString("description", "Description unavailable"), definition.getString("label", null));
        JsonArray properties = definition.getJsonArray("properties");
        if (properties != null) {
            for (JsonObject p : properties.getValuesAs(JsonObject.class)) {
                String name = p.getString("name");
                PropertyKind kind = PropertyKind.valueOf(p.getString("kind", "STRING"));
                Type referencedType = p.containsKey("referencedType") ? Type.valueOf(p.getString("referencedType")) : null;
                List<String> enumValues = p.containsKey("enumValues")
                        ? p.getJsonArray("enumValues").getValuesAs(JsonString.class).stream().map(JsonString::getString).collect(Collectors.toList()) : null;
                PropertyDescriptor pd = new PropertyDescriptor(type, name, kind, referencedType, enumValues);
                pd.set(p.getString("label", name), p.getString("description", ""), p.getString("category", "Common"), p.getString("default", null),
                        p.getBoolean("required", false), p.getBoolean("hidden", false), p.getBoolean("password", false),
                        p.getBoolean("asContainment", false), p.getBoolean("nested", false), false, p.getBoolean("transient", false),
                        Property.Size.valueOf(p.getString("size", "DEFAULT")));
                descriptor.addPropertyDescriptor(pd);
            }
        }
        found.put(type, descriptor);
    }

    /**
     * The prefix of a class is the value of @Prefix on the package-info of its package or of the nearest enclosing
     * package that has one; without any, it is the last part of the package name.
     */
    static String prefixOf(Class<?> clazz) {
        String packageName = clazz.getPackageName();
        return prefixes.computeIfAbsent(packageName, p -> {
            for (String name = p; !name.isEmpty(); name = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : "") {
                try {
                    Prefix prefix = Class.forName(name + ".package-info", false, clazz.getClassLoader()).getAnnotation(Prefix.class);
                    if (prefix != null) {
                        return prefix.value();
                    }
                } catch (ClassNotFoundException e) {
                    // no package-info in this package
                }
            }
            return p.substring(p.lastIndexOf('.') + 1);
        });
    }
}
