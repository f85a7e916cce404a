/*
 * Stores each team as a JSON row of XLR_TEAMS beside the id of the release, template or folder
 * that holds it. Teams are read in id order, and saveTeamsToPlatform replaces all teams of one
 * container at once. Teams are written and read through the password-encrypting converter.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Writer;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.security.SecuredCi;
import com.torrotro.xlrelease.serialization.XlrPasswordEncryptingCiConverter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The teams of releases, templates and folders, each a JSON document beside the id of the item that holds it.
 */
@Repository
public class TeamRepository {

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public TeamRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The teams stored on the secured item.
     */
    public List<Team> getTeams(SecuredCi securedCi) {
        return getTeams(securedCi.getId());
    }

    public Team create(String containerId, Team team) {
        // Writes one row per call and does not check for an existing team on the container.
        jdbcTemplate.update("INSERT INTO XLR_TEAMS (id, container_id, content) VALUES (?, ?, ?)", team.getId(), containerId, toJson(team));
        return team;
    }

    public void delete(String teamId) {
        jdbcTemplate.update("DELETE FROM XLR_TEAMS WHERE id = ?", teamId);
    }

    /**
     * Replaces the teams stored on the item by the given ones, and returns them as stored.
     */
    public List<Team> saveTeamsToPlatform(String containerId, List<Team> teams) {
        // Deleting and inserting run in one transaction on the JdbcTemplate's DataSource, so a
        // failing insert rolls back the delete and the old teams stay.
        new TransactionTemplate(new DataSourceTransactionManager(jdbcTemplate.getDataSource())).executeWithoutResult(status -> {
            deleteTeamsFromPlatform(containerId);
            teams.forEach(team -> create(containerId, team));
        });
        // The result is read back after the commit, so it reflects the stored rows in id order.
        return getTeams(containerId);
    }

    public void deleteTeamsFromPlatform(String containerId) {
        jdbcTemplate.update("DELETE FROM XLR_TEAMS WHERE container_id = ?", containerId);
    }

    private List<Team> getTeams(String containerId) {
        return jdbcTemplate.query("SELECT content FROM XLR_TEAMS WHERE container_id = ? ORDER BY id", (rs, row) ->
                new XlrPasswordEncryptingCiConverter(PasswordEncrypter.getInstance()).<Team>readCi(CiJson2Reader.create(rs.getString(1))), containerId);
    }

    private static String toJson(Team team) {
        CiJson2Writer writer = new CiJson2Writer();
        new XlrPasswordEncryptingCiConverter(PasswordEncrypter.getInstance()).writeCi(team, writer);
        return writer.toString();
    }
}
