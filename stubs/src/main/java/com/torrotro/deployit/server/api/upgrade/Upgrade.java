// Stands in for the maker's library: one step that brings the stored data of a component to a version.
package com.torrotro.deployit.server.api.upgrade;

public abstract class Upgrade {

    public abstract Version getUpgradeVersion();

    public abstract void doUpgrade();
}
