package com.torrotro.xlrelease.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.engio.mbassy.listener.Handler;

/**
 * Marks a method of a registered listener that receives the events of its parameter type.
 */
@Handler
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
}
