/*
 * Declares a marker annotation for types whose Rule meta-annotation links it to
 * ReleaseTriggerValidator under the rule type "releaseTrigger".
 */
package com.torrotro.xlrelease.triggers.validators;

import com.torrotro.deployit.plugin.api.validation.Rule;
import com.torrotro.xlrelease.triggers.scheduled.validators.ReleaseTriggerValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Without RUNTIME retention, reflection could not see this marker on a class at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Rule(
        clazz = ReleaseTriggerValidator.class,
        type="releaseTrigger"
)
public @interface ReleaseTriggerRule {
}
