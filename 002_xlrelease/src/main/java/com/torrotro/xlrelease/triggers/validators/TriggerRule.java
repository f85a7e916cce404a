/*
 * Declares a marker annotation for types whose Rule meta-annotation links it to TriggerValidator
 * under the rule type "trigger".
 */
package com.torrotro.xlrelease.triggers.validators;

import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.xlrelease.triggers.scheduled.validators.TriggerValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention and TYPE target match the other trigger rule markers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Rule(
        clazz = TriggerValidator.class,
        type="trigger"
)
public @interface TriggerRule {
}
