package com.torrotro.xlrelease.spring.configuration;

/**
 * Spring profiles used in XLR.
 */
public class XlrProfiles {
    /**
     * Profile is activated if running in standalone mode
     */
    public static final String DEFAULT = "default";

    /**
     * Profile is activated if running in cluster mode
     */
    public static final String CLUSTER = "cluster";
}
