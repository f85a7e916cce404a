package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Map;

/**
 * An item that carries metadata worked out by the server (security, blackouts, server URL ...)
 * next to its stored properties; the metadata is never stored.
 */
public interface CiWithInternalMetadata extends ConfigurationItem {
    Map<String, Object> get$metadata();
}
