package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Reads the items of an in-memory collection as nested items; a null collection reads as empty.
 */
public class CiListMemoryReader implements CiListReader {
    private final Iterator<ConfigurationItem> iterator;
    protected ConfigurationItem current;

    public CiListMemoryReader(Collection<ConfigurationItem> cis) {
        this.iterator = (cis == null ? Collections.<ConfigurationItem>emptyList() : cis).iterator();
    }

    @Override
    public boolean hasMoreChildren() {
        return iterator.hasNext();
    }

    @Override
    public void moveIntoChild() {
        current = iterator.next();
    }

    @Override
    public void moveOutOfChild() {
        // nothing to release in memory
    }

    @Override
    public CiReader getCurrentCiReader() {
        return new CiMemoryReader(current);
    }
}
