package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;

import java.lang.annotation.Annotation;
import java.util.List;

/**
 * The annotations of a property besides @Property, such as validation rules, for the descriptor JSON.
 */
public class PropertyDescriptorJsonWriterHelper {

    public static List<Annotation> getAllDescriptorAnnotations(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.getAnnotations();
    }
}
