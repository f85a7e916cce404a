package com.torrotro.deployit.plumbing.id;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A REST parameter given as a view id; IdParamConverterProvider hands the method the internal id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface IdParam {
    IdType value() default IdType.DOMAIN;
}
