// Stands in for the maker's library: the stored data version of each component, in the repository database.
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class RepositoryVersionService {

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public RepositoryVersionService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns null when the component has no stored version.
     */
    public Version readVersionOfComponent(String component) {
        List<String> versions = jdbcTemplate.queryForList("SELECT version FROM XLR_COMPONENT_VERSIONS WHERE component = ?", String.class, component);
        return versions.isEmpty() ? null : Version.valueOf(component, versions.get(0));
    }

    public void storeVersionOfComponent(Version version) {
        jdbcTemplate.update("MERGE INTO XLR_COMPONENT_VERSIONS (component, version) KEY (component) VALUES (?, ?)", version.getComponent(), version.getVersion());
    }
}
