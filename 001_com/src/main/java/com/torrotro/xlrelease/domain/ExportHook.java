package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A shared configuration that exports release data to another system; its types come from type
 * definition files.
 */
@Metadata(virtual = true, description = "A configuration that exports release data.")
public class ExportHook extends Configuration {
}
