// Stands in for the maker's library: global roles with their principals, and the permissions roles hold, in the database.
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.engine.api.security.RolePrincipals;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class SecurityResource {

    /** The id under which global permissions are read and written; they are stored without an item id. */
    public static final String GLOBAL_SECURITY_ALIAS = "global";

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public SecurityResource(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** Every role, or the one named rolePattern, with its principals. */
    public List<RolePrincipals> readRolePrincipals(String rolePattern, Paging paging, String order) {
        // The paging and order arguments are ignored in this stub, which always returns every
        // matching role sorted by name. The library's resource, by contrast, pages and sorts the
        // roles by those arguments.
        List<RolePrincipals> result = new ArrayList<>();
        for (Role role : roles(rolePattern)) {
            result.add(new RolePrincipals(role, jdbcTemplate.queryForList(
                    "SELECT principal_name FROM XLR_ROLE_PRINCIPALS WHERE role_id = ? ORDER BY principal_name", String.class, role.getId())));
        }
        return result;
    }

    /** Replaces every role and its principals with the given ones; a role left out goes, with its permissions. */
    public void writeRolePrincipals(List<RolePrincipals> rolePrincipals) {
        Set<String> kept = rolePrincipals.stream().map(rp -> rp.getRole().getId()).collect(Collectors.toSet());
        for (String id : jdbcTemplate.queryForList("SELECT id FROM XLR_ROLES", String.class)) {
            if (!kept.contains(id)) {
                jdbcTemplate.update("DELETE FROM XLR_ROLE_PERMISSIONS WHERE role_id = ?", id);
                jdbcTemplate.update("DELETE FROM XLR_ROLE_PRINCIPALS WHERE role_id = ?", id);
                jdbcTemplate.update("DELETE FROM XLR_ROLES WHERE id = ?", id);
            }
        }
        for (RolePrincipals rp : rolePrincipals) {
            Role role = rp.getRole();
            jdbcTemplate.update("MERGE INTO XLR_ROLES (id, name) KEY (id) VALUES (?, ?)", role.getId(), role.getName());
            jdbcTemplate.update("DELETE FROM XLR_ROLE_PRINCIPALS WHERE role_id = ?", role.getId());
            for (String principal : rp.getPrincipals()) {
                jdbcTemplate.update("INSERT INTO XLR_ROLE_PRINCIPALS (role_id, principal_name) VALUES (?, ?)", role.getId(), principal);
            }
        }
    }

    /** The roles, or the one named rolePattern, that hold permissions on the item with the given id. */
    public List<RolePermissions> readRolePermissions(String id, String rolePattern, Paging paging, String order) {
        List<RolePermissions> result = new ArrayList<>();
        for (Role role : roles(rolePattern)) {
            List<String> permissions = GLOBAL_SECURITY_ALIAS.equals(id)
                    ? jdbcTemplate.queryForList("SELECT permission FROM XLR_ROLE_PERMISSIONS WHERE role_id = ? AND ci_id IS NULL", String.class, role.getId())
                    : jdbcTemplate.queryForList("SELECT permission FROM XLR_ROLE_PERMISSIONS WHERE role_id = ? AND ci_id = ?", String.class, role.getId(), id);
            if (!permissions.isEmpty()) {
                result.add(new RolePermissions(role, permissions));
            }
        }
        return result;
    }

    /** Replaces the permissions that roles hold on the item with the given id. */
    public void writeRolePermissions(String id, List<RolePermissions> rolePermissions) {
        String ciId = GLOBAL_SECURITY_ALIAS.equals(id) ? null : id;
        new TransactionTemplate(new DataSourceTransactionManager(jdbcTemplate.getDataSource())).executeWithoutResult(status -> {
            if (ciId == null) {
                jdbcTemplate.update("DELETE FROM XLR_ROLE_PERMISSIONS WHERE ci_id IS NULL");
            } else {
                jdbcTemplate.update("DELETE FROM XLR_ROLE_PERMISSIONS WHERE ci_id = ?", ciId);
            }
            for (RolePermissions rp : rolePermissions) {
                for (String permission : new LinkedHashSet<>(rp.getPermissions())) {
                    jdbcTemplate.update("INSERT INTO XLR_ROLE_PERMISSIONS (role_id, ci_id, permission) VALUES (?, ?, ?)", rp.getRole().getId(), ciId, permission);
                }
            }
        });
    }

    private List<Role> roles(String name) {
        return name == null
                ? jdbcTemplate.query("SELECT id, name FROM XLR_ROLES ORDER BY name", (rs, i) -> new Role(rs.getString(1), rs.getString(2)))
                : jdbcTemplate.query("SELECT id, name FROM XLR_ROLES WHERE name = ?", (rs, i) -> new Role(rs.getString(1), rs.getString(2)), name);
    }
}
