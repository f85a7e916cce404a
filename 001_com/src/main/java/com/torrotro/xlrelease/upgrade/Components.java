/*
 * Shared string constants that name two components.
 */
package com.torrotro.xlrelease.upgrade;

public class Components {
    public static final String XL_RELEASE_COMPONENT = "xl-release";
    public static final String XL_RELEASE_QUARTZ = "xlr-quartz-module";
}
