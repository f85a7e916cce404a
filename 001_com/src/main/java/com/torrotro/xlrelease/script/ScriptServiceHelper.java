/*
 * Reads what a finished script left in its javax.script ScriptContext: the release, global and
 * folder variable maps stored under fixed attribute names, and the values of the task's
 * transitional and output properties. Each property value found is converted through a Variable
 * chosen by its property descriptor, and non-password text is then passed through the scrubber.
 * The result is a map of typed values keyed by property name.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;
import com.torrotro.xlrelease.variable.VariableFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.script.ScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain utility class for ScriptService operations.
 */
class ScriptServiceHelper {

    private static final Logger logger = LoggerFactory.getLogger(ScriptServiceHelper.class);

    /**
     * Returns the map stored under the release-variables attribute with an unchecked cast. When
     * the attribute is absent it returns an immutable empty map, so callers must not write into
     * the result in that case.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> extractReleaseVariables(ScriptContext context) {
        Object attribute = context.getAttribute(XlrScriptContext.ATTRIBUTE_RELEASE_VARIABLES);
        if (attribute != null) {
            return (Map<String, Object>) attribute;
        }
        return Collections.emptyMap();
    }

    /**
     * Same lookup and empty-map fallback as the release variant, but for the global-variables
     * attribute.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> extractGlobalVariables(ScriptContext context) {
        Object attribute = context.getAttribute(XlrScriptContext.ATTRIBUTE_GLOBAL_VARIABLES);
        if (attribute != null) {
            return (Map<String, Object>) attribute;
        }
        return Collections.emptyMap();
    }

    /**
     * Same lookup and empty-map fallback, for the folder-variables attribute.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> extractFolderVariables(ScriptContext context) {
        Object attribute = context.getAttribute(XlrScriptContext.ATTRIBUTE_FOLDER_VARIABLES);
        if (attribute != null) {
            return (Map<String, Object>) attribute;
        }
        return Collections.emptyMap();
    }

    /**
     * Extracts transitional and output property values from the script context, converting and scrubbing them.
     */
    public static Map<String, Object> extractTransitionalAndOutputPropertyValues(CustomScriptTask task, ScriptContext scriptContext,
                                                                                 SensitiveValueScrubber scrubber) {
        // Only properties declared as transitional or output on the task's script are read; other
        // attributes the script set are ignored.
        Collection<PropertyDescriptor> transitionalAndOutputProperties = task.getPythonScript().getTransitionalAndOutputProperties();
        Map<String, Object> propertyValues = new HashMap<>();
        for (PropertyDescriptor propertyDescriptor : transitionalAndOutputProperties) {
            String propertyName = propertyDescriptor.getName();
            Object attr = scriptContext.getAttribute(propertyName);
            // A missing attribute leaves the key out of the returned map rather than storing null.
            if (attr == null) {
                logger.debug("Python script task {} did not return a value for property {}", task.getId(), propertyDescriptor.getName());
                continue;
            }

            attr = convertOutputPropertyValue(propertyDescriptor, attr, scrubber);
            propertyValues.put(propertyName, attr);
        }
        return propertyValues;
    }

    private static Object convertOutputPropertyValue(PropertyDescriptor propertyDescriptor, Object propertyValue, SensitiveValueScrubber scrubber) {
        // The descriptor picks the Variable type. When the factory yields no variable, a
        // StringVariable is used instead, so the value is handled as text.
        Variable variable = (Variable) Optional.ofNullable(VariableFactory.createVariableByPropertyDescriptor(propertyDescriptor).orNull(null)).orElse(new StringVariable());

        try {
            variable.setUntypedValue(propertyValue);
            Object value = variable.getValue();
            // Password properties skip scrubbing, so their value is kept as set. Other text values
            // pass through the scrubber before being returned.
            if (value instanceof CharSequence && !propertyDescriptor.isPassword()) {
                value = scrubber.scrubValues(value.toString());
            }
            return value;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Cannot store value '%s' of type %s into %s property '%s'",
                    propertyValue, propertyValue.getClass().getSimpleName(), propertyDescriptor.getKind(), propertyDescriptor.getName()));
        }
    }
}
