// Stands in for the maker's library: the user declined the pending upgrades.
package com.torrotro.deployit.upgrade;

public class UpgradeRejectedException extends RuntimeException {

    public UpgradeRejectedException(String message) {
        super(message);
    }
}
