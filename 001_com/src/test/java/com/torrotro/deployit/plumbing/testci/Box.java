/*
 * Declares an item type for tests whose optional properties cover a plain string, a password, a
 * date, a list of strings, contained items and a reference to another box.
 */
package com.torrotro.deployit.plumbing.testci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Metadata(description = "A box of items. Used by tests.")
public class Box extends BaseConfigurationItem {
    @Property(required = false, label = "Title")
    private String title;
    @Property(required = false, password = true)
    private String secret;
    @Property(required = false)
    private Date due;
    @Property(required = false)
    private List<String> tags;
    /**
     * Holds an empty list until it is set, rather than null.
     */
    @Property(required = false, asContainment = true)
    private List<Item> items = new ArrayList<>();
    @Property(required = false)
    private Box other;
}
