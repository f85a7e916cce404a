package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Writer;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.serialization.XlrPasswordEncryptingCiConverter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import scala.Option;

/**
 * User profiles, each a JSON document beside the columns that search uses; keyed by the canonical id (the user
 * name in lower case). The time a user was last active is kept in its own column.
 */
@Repository
public class UserProfileRepository {

    private static final String SELECT = "SELECT content FROM XLR_USER_PROFILES";

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public UserProfileRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The profile of the user, in a list that is empty when there is none.
     */
    public List<UserProfile> findById(String canonicalId) {
        return query(SELECT + " WHERE canonical_id = ?", canonicalId);
    }

    public List<UserProfile> findAll() {
        return query(SELECT + " ORDER BY canonical_id");
    }

    public boolean exists(String canonicalId) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_USER_PROFILES WHERE canonical_id = ?", Integer.class, canonicalId) > 0;
    }

    public void create(UserProfile profile) {
        jdbcTemplate.update("INSERT INTO XLR_USER_PROFILES (email, full_name, login_allowed, content, canonical_id) VALUES (?, ?, ?, ?, ?)", rowValues(profile));
    }

    public void update(List<UserProfile> profiles) {
        profiles.forEach(profile -> jdbcTemplate.update("UPDATE XLR_USER_PROFILES SET email = ?, full_name = ?, login_allowed = ?, content = ? WHERE canonical_id = ?", rowValues(profile)));
    }

    public void delete(String canonicalId) {
        jdbcTemplate.update("DELETE FROM XLR_USER_PROFILES WHERE canonical_id = ?", canonicalId);
    }

    public int countUserWithLoginAllowed() {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_USER_PROFILES WHERE login_allowed", Integer.class);
    }

    /**
     * Whether the user has a profile whose last active time was set.
     */
    public boolean updateLastActive(String canonicalId, Date lastActive) {
        return jdbcTemplate.update("UPDATE XLR_USER_PROFILES SET last_active = ? WHERE canonical_id = ?", new Timestamp(lastActive.getTime()), canonicalId) > 0;
    }

    /**
     * The number of profiles whose last active time was set.
     */
    public int updateLastActiveBatch(Map<String, Date> lastActiveByCanonicalId) {
        return lastActiveByCanonicalId.entrySet().stream().mapToInt(entry -> updateLastActive(entry.getKey(), entry.getValue()) ? 1 : 0).sum();
    }

    /**
     * The profiles whose email and full name contain the given texts (in any case), with the given login
     * permission, last active within the given times; each null argument leaves the profiles unfiltered by it.
     * The page counts from 0.
     */
    public List<UserProfile> customSearch(String email, String fullName, Boolean loginAllowed, Date lastActiveAfter, Date lastActiveBefore,
                                          Option<Long> page, Option<Long> resultsPerPage) {
        StringBuilder sql = new StringBuilder(SELECT + " WHERE 1 = 1");
        List<Object> arguments = new ArrayList<>();
        if (email != null) {
            sql.append(" AND LOWER(email) LIKE ?");
            arguments.add("%" + email.toLowerCase(Locale.ROOT) + "%");
        }
        if (fullName != null) {
            sql.append(" AND LOWER(full_name) LIKE ?");
            arguments.add("%" + fullName.toLowerCase(Locale.ROOT) + "%");
        }
        if (loginAllowed != null) {
            sql.append(" AND login_allowed = ?");
            arguments.add(loginAllowed);
        }
        if (lastActiveAfter != null) {
            sql.append(" AND last_active > ?");
            arguments.add(new Timestamp(lastActiveAfter.getTime()));
        }
        if (lastActiveBefore != null) {
            sql.append(" AND last_active < ?");
            arguments.add(new Timestamp(lastActiveBefore.getTime()));
        }
        sql.append(" ORDER BY canonical_id");
        if (resultsPerPage.isDefined()) {
            sql.append(" LIMIT ? OFFSET ?");
            arguments.add(resultsPerPage.get());
            arguments.add(page.isDefined() ? page.get() * resultsPerPage.get() : 0L);
        }
        return query(sql.toString(), arguments.toArray());
    }

    private List<UserProfile> query(String sql, Object... arguments) {
        return jdbcTemplate.query(sql, (rs, row) ->
                new XlrPasswordEncryptingCiConverter(PasswordEncrypter.getInstance()).<UserProfile>readCi(CiJson2Reader.create(rs.getString(1))), arguments);
    }

    private static Object[] rowValues(UserProfile profile) {
        CiJson2Writer writer = new CiJson2Writer();
        new XlrPasswordEncryptingCiConverter(PasswordEncrypter.getInstance()).writeCi(profile, writer);
        return new Object[]{profile.getEmail(), profile.getFullName(), profile.isLoginAllowed(), writer.toString(), profile.getCanonicalId()};
    }
}
