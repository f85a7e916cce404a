/*
 * Request body for starting a release, which adds no state of its own to CreateRelease and only
 * offers constructors that forward to it. One family takes string-valued variables plus a separate
 * map of password variables; the other takes object-valued variables. The constructors without a
 * folder id pass null for it.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.Map;

@PublicApiRef
public class StartRelease extends CreateRelease {

    public StartRelease() {
    }

    public StartRelease(String title, Map<String, String> variables, Map<String, String> releasePasswordVariables) {
        this(title, null, variables, releasePasswordVariables);
    }

    public StartRelease(String title, String folderId, Map<String, String> variables, Map<String, String> releasePasswordVariables) {
        super(title, folderId, variables, releasePasswordVariables);
    }

    public StartRelease(String title, Map<String, Object> variables) {
        // The cast makes the null bind to the folder-id String parameter of the three-argument
        // object-map constructor below.
        this(title, (String) null, variables);
    }

    public StartRelease(String title, String folderId, Map<String, Object> variables) {
        super(title, folderId, variables);
    }
}
