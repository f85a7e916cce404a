// Stands in for the maker's library: a user name that the user store holds already.
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class UserAlreadyExistsException extends DeployitException {

    public UserAlreadyExistsException(String username) {
        super("User [%s] already exists", username);
    }
}
