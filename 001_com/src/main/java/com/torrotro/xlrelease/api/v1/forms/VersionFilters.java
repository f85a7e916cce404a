/*
 * Lists the kinds of version filter a client can request, with ALL as the default.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

@PublicApiRef
public enum VersionFilters {
    ALL, MAJOR_VERSION, MINOR_VERSION, PATCH_VERSION, ALPHA_VERSION, BETA_VERSION, RC_VERSION, SNAPSHOT_VERSION, CUSTOM_VERSION;

    /**
     * Used where a caller gives no filter.
     */
    public static final VersionFilters DEFAULT_VERSION_FILTER = ALL;
}
