package com.torrotro.xlrelease.domain.facet;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A facet that users maintain themselves; its types come from type definitions.
 */
@Metadata(virtual = true)
public class ConfigurationFacet extends Facet {
}
