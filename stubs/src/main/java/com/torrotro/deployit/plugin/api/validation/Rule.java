// Stands in for the maker's library: marks an annotation as a validation rule checked by the given validator class.
package com.torrotro.deployit.plugin.api.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Rule {
    Class<?> clazz();

    String type();
}
