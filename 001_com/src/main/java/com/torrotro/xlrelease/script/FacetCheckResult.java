package com.torrotro.xlrelease.script;

/**
 * What a FutureTaskAdapter running a facet check yields; the outcome itself is reported through the script callbacks.
 */
public class FacetCheckResult {
}
