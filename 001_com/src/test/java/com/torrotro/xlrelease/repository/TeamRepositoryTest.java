/*
 * Runs the user-profile repository against an in-memory H2 database that TestDatabase builds
 * before each test, and disposes the pool after it. The test creates three profiles and stamps
 * last-active times in one batch. It then checks that the custom search filters by text, by login
 * permission and by activity date and can page its results, and that the login-allowed count and
 * the lookup by id agree with what was stored.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.UserProfile;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import scala.Option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TeamRepositoryTest {

    private JdbcConnectionPool dataSource;
    private JdbcTemplate jdbcTemplate;

    @Before
    public void startDatabase() {
        dataSource = JdbcConnectionPool.create("jdbc:h2:mem:teams", "sa", "");
        jdbcTemplate = TestDatabase.start(dataSource);
    }

    @After
    public void closeDatabase() {
        dataSource.dispose();
    }

    @Test
    public void userProfilesAreFoundByTextLoginPermissionAndLastActiveTimeAPageAtATime() {
        UserProfileRepository profiles = new UserProfileRepository(jdbcTemplate);
        profiles.create(new UserProfile("Alice", "alice@example.com", "Alice Smith", true));
        profiles.create(new UserProfile("bob", "bob@example.com", "Bob Smith", false));
        profiles.create(new UserProfile("carol", "carol@example.org", "Carol Jones", true));
        Date now = new Date();
        // Three names are sent but two updated rows are expected: "nobody" has no profile, and the
        // lowercase key "alice" is expected to reach the profile created as "Alice".
        assertEquals(2, profiles.updateLastActiveBatch(Map.of("alice", now, "carol", new Date(now.getTime() - 100_000), "nobody", now)));

        // Upper-case "EXAMPLE.COM" and lowercase "smith" both match Alice and bob, and carol's
        // address ends in example.org; the login-allowed flag true then drops bob, so only alice
        // remains.
        assertEquals(Arrays.asList("alice"), names(profiles.customSearch("EXAMPLE.COM", "smith", true, null, null, Option.empty(), Option.empty())));
        // The expected result fits a cutoff on last-active time: carol (now minus 100,000 ms) is
        // before now minus 1,000 ms, alice (now) is after it, and bob was never stamped.
        assertEquals(Arrays.asList("carol"), names(profiles.customSearch(null, null, null, null, new Date(now.getTime() - 1000), Option.empty(), Option.empty())));
        // With both paging options at 1 the single expected result is bob, the second of alice,
        // bob and carol, which fits a zero-based page of size one.
        assertEquals(Arrays.asList("bob"), names(profiles.customSearch(null, null, null, null, null, Option.apply(1L), Option.apply(1L))));
        assertEquals(2, profiles.countUserWithLoginAllowed());
        assertTrue(profiles.findById("alice").get(0).isLoginAllowed());
    }

    /**
     * Maps to canonical ids so results compare as plain lists; the profile created as "Alice"
     * shows up as "alice".
     */
    private static List<String> names(List<UserProfile> profiles) {
        return profiles.stream().map(UserProfile::getCanonicalId).collect(Collectors.toList());
    }
}
