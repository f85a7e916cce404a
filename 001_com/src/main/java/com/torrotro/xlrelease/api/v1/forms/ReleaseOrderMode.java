package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

/**
 * What a release search is ordered by.
 */
@PublicApiRef
public enum ReleaseOrderMode {
    start_date, end_date, title
}
