package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.security.SecuredCi;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Finds the folder or release whose teams give the permissions on an item.
 */
@Component
public class SecuredCis {

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public SecuredCis(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The release (of an item inside it) or folder itself, with the internal id of its stored row.
     */
    public SecuredCi getSecuredCi(String id) {
        String containerId = Ids.releaseIdFrom(id);
        List<Integer> uids = jdbcTemplate.queryForList(Ids.isReleaseId(containerId) ? "SELECT ci_uid FROM XLR_RELEASES WHERE id = ?"
                : "SELECT ci_uid FROM XLR_FOLDERS WHERE id = ?", Integer.class, containerId);
        return new SecuredCi(containerId, uids.isEmpty() ? null : uids.get(0));
    }

    /**
     * The release or folder of the item when it has teams, else the nearest folder above it that has, else the root
     * folder.
     */
    public SecuredCi getEffectiveSecuredCi(String id) {
        String containerId = Ids.releaseIdFrom(id);
        while (containerId.contains(Ids.SEPARATOR)
                && jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_TEAMS WHERE container_id = ?", Integer.class, containerId) == 0) {
            containerId = Ids.getParentId(containerId);
        }
        return getSecuredCi(containerId);
    }
}
