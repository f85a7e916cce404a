package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Team;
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

import static com.torrotro.xlrelease.builder.TeamBuilder.newTeam;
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

    private static Team team(String id, String name) {
        return newTeam().withId(id).withTeamName(name).withMembers(Arrays.asList("alice")).withPermissions(Arrays.asList("release#view")).build();
    }

    @Test
    public void permissionsOfAnItemComeFromItsOwnTeamsElseFromTheNearestFolderAboveThatHasTeams() {
        for (String folderId : new String[]{"Applications", "Applications/Folder1", "Applications/Folder1/Folder2"}) {
            jdbcTemplate.update("INSERT INTO XLR_FOLDERS (id) VALUES (?)", folderId);
        }
        TeamRepository teams = new TeamRepository(jdbcTemplate);
        SecuredCis securedCis = new SecuredCis(jdbcTemplate);
        teams.saveTeamsToPlatform("Applications/Folder1", Arrays.asList(team("Applications/Folder1/Team1", "Viewers")));

        assertEquals("Applications/Folder1", securedCis.getEffectiveSecuredCi("Applications/Folder1/Folder2/Release1/Phase1").getId());
        assertEquals(securedCis.getSecuredCi("Applications/Folder1").getSecurityUid(),
                securedCis.getEffectiveSecuredCi("Applications/Folder1/Folder2").getSecurityUid());
        assertEquals("Viewers", teams.getTeams(securedCis.getEffectiveSecuredCi("Applications/Folder1/Folder2")).get(0).getTeamName());

        teams.saveTeamsToPlatform("Applications/Folder1/Folder2", Arrays.asList(team("Applications/Folder1/Folder2/Team2", "Owners")));
        teams.saveTeamsToPlatform("Applications/Folder1", Arrays.asList(team("Applications/Folder1/Team3", "Editors")));

        assertEquals("Applications/Folder1/Folder2", securedCis.getEffectiveSecuredCi("Applications/Folder1/Folder2/Release1").getId());
        assertEquals(Arrays.asList("Editors"), teams.getTeams(securedCis.getSecuredCi("Applications/Folder1")).stream().map(Team::getTeamName).collect(Collectors.toList()));
        assertEquals("Applications", securedCis.getEffectiveSecuredCi("Applications/Release5").getId());
    }

    @Test
    public void userProfilesAreFoundByTextLoginPermissionAndLastActiveTimeAPageAtATime() {
        UserProfileRepository profiles = new UserProfileRepository(jdbcTemplate);
        profiles.create(new UserProfile("Alice", "alice@example.com", "Alice Smith", true));
        profiles.create(new UserProfile("bob", "bob@example.com", "Bob Smith", false));
        profiles.create(new UserProfile("carol", "carol@example.org", "Carol Jones", true));
        Date now = new Date();
        assertEquals(2, profiles.updateLastActiveBatch(Map.of("alice", now, "carol", new Date(now.getTime() - 100_000), "nobody", now)));

        assertEquals(Arrays.asList("alice"), names(profiles.customSearch("EXAMPLE.COM", "smith", true, null, null, Option.empty(), Option.empty())));
        assertEquals(Arrays.asList("carol"), names(profiles.customSearch(null, null, null, null, new Date(now.getTime() - 1000), Option.empty(), Option.empty())));
        assertEquals(Arrays.asList("bob"), names(profiles.customSearch(null, null, null, null, null, Option.apply(1L), Option.apply(1L))));
        assertEquals(2, profiles.countUserWithLoginAllowed());
        assertTrue(profiles.findById("alice").get(0).isLoginAllowed());
    }

    private static List<String> names(List<UserProfile> profiles) {
        return profiles.stream().map(UserProfile::getCanonicalId).collect(Collectors.toList());
    }
}
