// Stands in for the maker's library: an item that exists already.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemAlreadyExistsException extends DeployitException {

    public ItemAlreadyExistsException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}
