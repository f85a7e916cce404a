package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Data that a plug-in keeps with a release; its types come from type definition files.
 */
@Metadata(virtual = true, description = "Data that a plug-in keeps with a release.")
public class ReleaseExtension extends BaseConfigurationItem {
}
