package com.torrotro.xlrelease.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a REST resource whose id parameters may name a configuration item at any depth of the id
 * path (folder, release, phase, task, ...), as its path patterns with '.*' allow.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AllCILevels {
}
