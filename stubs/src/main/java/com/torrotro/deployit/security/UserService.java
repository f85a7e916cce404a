// Stands in for the maker's library: the users of the internal user store, with BCrypt password hashes in the database.
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class UserService {

    private final JdbcTemplate jdbcTemplate;
    private final PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    @Autowired
    public UserService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void create(String username, String password) {
        if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_USERS WHERE LOWER(username) = LOWER(?)", Integer.class, username) > 0) {
            throw new UserAlreadyExistsException(username);
        }
        jdbcTemplate.update("INSERT INTO XLR_USERS (username, password_hash) VALUES (?, ?)", username, passwordEncoder.encode(password));
    }

    public void modifyPassword(String username, String newPassword) {
        jdbcTemplate.update("UPDATE XLR_USERS SET password_hash = ? WHERE username = ?", passwordEncoder.encode(newPassword), username);
    }

    /** Changes the password only when the old one is given right; otherwise fails with IllegalArgumentException. */
    public void modifyPassword(String username, String newPassword, String oldPassword) {
        String hash = jdbcTemplate.queryForList("SELECT password_hash FROM XLR_USERS WHERE username = ?", String.class, username).stream().findFirst().orElse(null);
        if (hash == null || oldPassword == null || !passwordEncoder.matches(oldPassword, hash)) {
            throw new IllegalArgumentException("The previous password of user [" + username + "] is not correct");
        }
        modifyPassword(username, newPassword);
    }

    public void delete(String username) {
        jdbcTemplate.update("DELETE FROM XLR_USERS WHERE username = ?", username);
    }
}
