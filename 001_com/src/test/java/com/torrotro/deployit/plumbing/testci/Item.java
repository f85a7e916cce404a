/*
 * Declares an item type for tests that can contain a box and has an amount that defaults to 1.
 */
package com.torrotro.deployit.plumbing.testci;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

public class Item extends BaseConfigurationItem {
    @Property(required = false, asContainment = true)
    private Box box;
    @Property(defaultValue = "1", description = "How many of it.")
    private int amount;
}
