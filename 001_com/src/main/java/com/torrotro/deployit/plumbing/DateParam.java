package com.torrotro.deployit.plumbing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A REST parameter given as an ISO 8601 date or date-time (or as milliseconds since the epoch);
 * DateParamConverterProvider hands the method a java.util.Date.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface DateParam {
}
