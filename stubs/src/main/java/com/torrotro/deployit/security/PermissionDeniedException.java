// Stands in for the maker's library: the current user lacks a permission.
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.permission.Permission;

@HttpResponseCodeResult(statusCode = 403)
public class PermissionDeniedException extends DeployitException {

    private PermissionDeniedException(String message) {
        super(message);
    }

    public static PermissionDeniedException forPermission(Permission permission, String ciId) {
        String on = ciId == null ? "" : " on [" + ciId + "]";
        return new PermissionDeniedException("You do not have " + permission.getPermissionName() + " permission" + on);
    }

    public static PermissionDeniedException withMessage(String message) {
        return new PermissionDeniedException(message);
    }
}
