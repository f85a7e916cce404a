// Stands in for the maker's library: a change that conflicts with an item that is stored.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemConflictException extends DeployitException {

    public ItemConflictException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}
