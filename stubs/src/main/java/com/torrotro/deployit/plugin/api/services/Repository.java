// Stands in for the maker's library: a store of configuration items by id.
package com.torrotro.deployit.plugin.api.services;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public interface Repository {

    boolean exists(String id);

    <T extends ConfigurationItem> T read(String id);

    <T extends ConfigurationItem> void create(T[] entity);

    <T extends ConfigurationItem> void update(T[] entity);

    <T extends ConfigurationItem> void createOrUpdate(T[] entity);

    void delete(String... id);

    void move(String id, String newId);

    void rename(String id, String newName);

    <T extends ConfigurationItem> List<T> search(Type type);

    <T extends ConfigurationItem> List<T> search(Type type, String parent);
}
