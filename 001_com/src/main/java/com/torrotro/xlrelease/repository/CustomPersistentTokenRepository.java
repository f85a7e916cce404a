/*
 * Implements Spring Security's remember-me token store over XLR_PERSISTENT_LOGINS, one row per
 * series. A row is inserted for a new token, its token value and last-used time are replaced when
 * the series is used again, it is looked up by series, and all rows of a user are deleted
 * together.
 */
package com.torrotro.xlrelease.repository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.stereotype.Repository;

import java.util.Date;

/**
 * The remember-me tokens of the users, in the repository database.
 */
@Repository
public class CustomPersistentTokenRepository implements PersistentTokenRepository {

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public CustomPersistentTokenRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void createNewToken(PersistentRememberMeToken token) {
        jdbcTemplate.update("INSERT INTO XLR_PERSISTENT_LOGINS (username, series, token, last_used) VALUES (?, ?, ?, ?)",
                token.getUsername(), token.getSeries(), token.getTokenValue(), token.getDate());
    }

    @Override
    public void updateToken(String series, String tokenValue, Date lastUsed) {
        // Matches by series only; an unknown series changes no row and raises nothing.
        jdbcTemplate.update("UPDATE XLR_PERSISTENT_LOGINS SET token = ?, last_used = ? WHERE series = ?", tokenValue, lastUsed, series);
    }

    @Override
    public PersistentRememberMeToken getTokenForSeries(String seriesId) {
        // Columns are read by position, so the SELECT order must stay username, series, token,
        // last_used to fit the constructor's arguments.
        List<PersistentRememberMeToken> tokens = jdbcTemplate.query("SELECT username, series, token, last_used FROM XLR_PERSISTENT_LOGINS WHERE series = ?",
                (rs, row) -> new PersistentRememberMeToken(rs.getString(1), rs.getString(2), rs.getString(3), rs.getTimestamp(4)), seriesId);
        // The PersistentTokenRepository contract uses null for a series with no token.
        return tokens.isEmpty() ? null : tokens.get(0);
    }

    @Override
    public void removeUserTokens(String username) {
        jdbcTemplate.update("DELETE FROM XLR_PERSISTENT_LOGINS WHERE username = ?", username);
    }
}
