package com.torrotro.xlrelease.security;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks on facets: a script task may read and write the facets of its own release; anyone else goes through the
 * given permission checks.
 */
@Component
public class FacetPermissionChecker {

    private final AuthenticationService authenticationService;

    @Autowired
    public FacetPermissionChecker(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public void checkThatScriptTaskBelongsToReleaseOrOtherwise(String releaseId, Runnable otherwise) {
        if (!authenticationService.isInScriptTask() || !authenticationService.getCurrentScriptRelease().getId().equals(releaseId)) {
            otherwise.run();
        }
    }

    public boolean hasScriptTask() {
        return authenticationService.hasScriptTask();
    }

    public Task getScriptTask() {
        return authenticationService.getCurrentScriptTask();
    }
}
