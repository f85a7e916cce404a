// Stands in for the maker's library: lists the global roles and the roles a user holds, directly or through a group.
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Paging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class RoleService {

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public RoleService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<Role> getRoles() {
        return getRoles(null, null, null);
    }

    /** The roles named rolePattern, or all; a page of them when paging is given. */
    public List<Role> getRoles(String rolePattern, Paging paging, String order) {
        String sql = "SELECT id, name FROM XLR_ROLES" + (rolePattern == null ? "" : " WHERE name = ?") + " ORDER BY name";
        List<Object> args = new ArrayList<>();
        if (rolePattern != null) {
            args.add(rolePattern);
        }
        if (paging != null && paging.getResultsPerPage() != null) {
            sql += " LIMIT ? OFFSET ?";
            args.add(paging.getResultsPerPage());
            args.add((paging.getPage() - 1) * paging.getResultsPerPage());
        }
        return jdbcTemplate.query(sql, (rs, i) -> new Role(rs.getString(1), rs.getString(2)), args.toArray());
    }

    /** The roles whose principals name the user or one of the user's groups (authorities), ignoring case. */
    public List<Role> getRolesFor(Authentication authentication) {
        if (authentication == null) {
            return new ArrayList<>();
        }
        Set<String> principals = authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).map(String::toLowerCase).collect(Collectors.toSet());
        principals.add(authentication.getName().toLowerCase());
        List<Role> roles = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        jdbcTemplate.query("SELECT r.id, r.name, p.principal_name FROM XLR_ROLES r JOIN XLR_ROLE_PRINCIPALS p ON p.role_id = r.id ORDER BY r.name",
                (RowCallbackHandler) rs -> {
                    if (principals.contains(rs.getString(3).toLowerCase()) && ids.add(rs.getString(1))) {
                        roles.add(new Role(rs.getString(1), rs.getString(2)));
                    }
                });
        return roles;
    }
}
