/*
 * Declares a marker annotation for types whose Rule meta-annotation links it to
 * EventBasedTriggerValidator under the rule type "eventBasedTrigger".
 */
package com.torrotro.xlrelease.triggers.validators;

import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.xlrelease.triggers.event_based.validators.EventBasedTriggerValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention keeps the marker readable by reflection while the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Rule(
        clazz = EventBasedTriggerValidator.class,
        type="eventBasedTrigger"
)
public @interface EventBasedTriggerRule {
}
