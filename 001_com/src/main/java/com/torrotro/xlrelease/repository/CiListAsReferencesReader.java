/*
 * Steps through the collection as CiListMemoryReader does, but hands out for the current item a
 * reader that reports it as a reference whose value is the item's id, not its content.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiReader;

import java.util.Collection;

/**
 * Reads the items of an in-memory collection as references by id.
 */
public class CiListAsReferencesReader extends CiListMemoryReader {

    public CiListAsReferencesReader(Collection<ConfigurationItem> cis) {
        super(cis);
    }

    @Override
    public CiReader getCurrentCiReader() {
        // Each call makes a new reader over the item that the last moveIntoChild selected, so it
        // must follow moveIntoChild.
        return new CiMemoryReader(current) {
            @Override
            public boolean isCiReference() {
                return true;
            }

            @Override
            public String getCiReference() {
                return ci.getId();
            }
        };
    }
}
