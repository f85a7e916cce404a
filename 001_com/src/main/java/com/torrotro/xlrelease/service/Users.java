package com.torrotro.xlrelease.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The users of the internal user store, as opposed to users known only through LDAP or Crowd.
 */
@Service
public class Users {

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public Users(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<String> getRepositoryUsernames() {
        return jdbcTemplate.queryForList("SELECT username FROM XLR_USERS ORDER BY username", String.class);
    }

    public boolean userExistsInRepository(String username) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_USERS WHERE LOWER(username) = LOWER(?)", Integer.class, username) > 0;
    }
}
