/*
 * Declares a marker annotation for types whose Rule meta-annotation links it to
 * ScheduledTriggerValidator under the rule type "scheduledTrigger".
 */
package com.torrotro.xlrelease.triggers.validators;

import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.xlrelease.triggers.scheduled.validators.ScheduledTriggerValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TYPE target allows only classes, interfaces and enums to carry this marker, not fields or
 * methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Rule(
        clazz = ScheduledTriggerValidator.class,
        type="scheduledTrigger"
)
public @interface ScheduledTriggerRule {
}
