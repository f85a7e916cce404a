package com.torrotro.xlrelease.upgrade;

import com.torrotro.deployit.server.api.upgrade.Version;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Generic interface that defines an upgrader that can convert the given import into an XL Release specific import format.
 */
public interface ImportUpgrade {

    /**
     * Upgrades the JSONObject
     *
     * @param jsonPackage the object to convert
     * @return an UpgradeResult holding the possible messages and the upgraded JSONObject
     * @throws org.codehaus.jettison.json.JSONException when the JSONObject contains invalid json
     */
    UpgradeResult performUpgrade(JSONObject jsonPackage) throws JSONException;

    /**
     * Returns the meta version number that this upgrade class upgrades to.
     *
     * @return a Version instance
     */
    Version getUpgradeVersion();

}
