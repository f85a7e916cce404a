package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A trigger that creates releases from a template; the trigger types extend it in type definition
 * files.
 */
@Metadata(description = "A trigger that creates releases from a template.")
public class ReleaseTrigger extends Trigger {
}
