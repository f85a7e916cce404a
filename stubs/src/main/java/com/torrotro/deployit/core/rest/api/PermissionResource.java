// Stands in for the maker's library: the permissions resource, here only its error for a permission name that does not exist.
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

public class PermissionResource {

    @HttpResponseCodeResult(statusCode = 400)
    public static class UnknownPermissionException extends DeployitException {
        public UnknownPermissionException(String permissionName) {
            super("Unknown permission [%s]", permissionName);
        }
    }
}
