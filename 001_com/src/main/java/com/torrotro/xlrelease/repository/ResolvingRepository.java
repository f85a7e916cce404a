package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.repository.query.ResolveOptions;

/**
 * Repository that can read an item with options that control how its references are resolved.
 */
public interface ResolvingRepository extends Repository {

    <T extends ConfigurationItem> T read(String id, ResolveOptions resolveOptions);
}
