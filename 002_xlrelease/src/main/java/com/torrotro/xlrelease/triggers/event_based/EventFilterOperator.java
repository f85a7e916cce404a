package com.torrotro.xlrelease.triggers.event_based;

import com.torrotro.xlplatform.documentation.PublicApiRef;

/**
 * Each comment names the value types that its group of operators applies to.
 */
@PublicApiRef
public enum EventFilterOperator {
    //List of string filters
    INCLUDES,
    NOT_INCLUDES,
    //String or boolean or integer filters
    EQUALS,
    NOT_EQUALS,
    CONTAINS_ANY,
    CONTAINS_ALL,
    NOT_CONTAINS_ANY,
    NOT_CONTAINS_ALL,
    LESS_THAN,
    GREATER_THAN,
    //date filters
    BEFORE,
    AFTER,
    //object filters
    IS_DEFINED;
}
