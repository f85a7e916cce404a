// Stands in for the maker's library: a property value held outside the item, such as a lookup.
package com.torrotro.deployit.plugin.api.udm;

public abstract class ExternalProperty {
}
