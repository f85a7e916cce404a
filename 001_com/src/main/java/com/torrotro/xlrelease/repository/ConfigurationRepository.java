/*
 * Keeps each configuration item as one row of XLR_CONFIGURATIONS, keyed by id, with its type,
 * title and folder in their own columns for searching. Writes and reads both pass the item through
 * XlrPasswordEncryptingCiConverter with the shared PasswordEncrypter, so the JSON column holds
 * what that converter writes. Every read builds fresh objects from the JSON, so a change to a
 * returned item is kept only after update. The searches load the whole table ordered by id and
 * filter the rows in Java.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Writer;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.serialization.XlrPasswordEncryptingCiConverter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Shared configurations and settings, each a JSON document beside its type, title and folder. Reads return
 * detached copies.
 */
@Repository
public class ConfigurationRepository {

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public ConfigurationRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T read(String id) {
        // queryForList gives an empty list rather than an exception for an unknown id; otherwise
        // the first row is used.
        List<String> contents = jdbcTemplate.queryForList("SELECT content FROM XLR_CONFIGURATIONS WHERE id = ?", String.class, id);
        if (contents.isEmpty()) {
            throw new NotFoundException("Configuration [%s] not found", id);
        }
        // The cast is unchecked: a caller that asks for the wrong T gets a ClassCastException
        // where it uses the result, not here.
        return (T) fromJson(contents.get(0));
    }

    public boolean exists(String id) {
        // COUNT(*) always yields one row, so the result can be unboxed and compared.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_CONFIGURATIONS WHERE id = ?", Integer.class, id) > 0;
    }

    public void create(ConfigurationItem ci) {
        // rowValues puts id last, which fits this column list and also the WHERE of the UPDATE, so
        // one array serves both statements.
        jdbcTemplate.update("INSERT INTO XLR_CONFIGURATIONS (type, title, folder_id, content, id) VALUES (?, ?, ?, ?, ?)", rowValues(ci));
    }

    public <T extends ConfigurationItem> T update(T ci) {
        // No updated row means no configuration has this id; it throws rather than inserting one.
        if (jdbcTemplate.update("UPDATE XLR_CONFIGURATIONS SET type = ?, title = ?, folder_id = ?, content = ? WHERE id = ?", rowValues(ci)) == 0) {
            throw new NotFoundException("Configuration [%s] not found", ci.getId());
        }
        return ci;
    }

    public void delete(String id) {
        // An unknown id deletes nothing and raises nothing.
        jdbcTemplate.update("DELETE FROM XLR_CONFIGURATIONS WHERE id = ?", id);
    }

    public <T extends ConfigurationItem> List<T> findAllByType(Type type) {
        return findAllByTypeAndTitle(type, null, null, false);
    }

    /**
     * The configurations of the type or its subtypes, with the title when one is given; with a folder, those of
     * that folder, and unless folderOnly also the global ones.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> List<T> findAllByTypeAndTitle(Type type, String title, String folderId, boolean folderOnly) {
        // Each row is decoded from JSON only when it matches; the others map to null and are
        // filtered out afterwards.
        return jdbcTemplate.query("SELECT type, title, folder_id, content FROM XLR_CONFIGURATIONS ORDER BY id", (rs, row) -> {
            // instanceOf lets subtypes match. With folderId F and folderOnly false, rows of folder
            // F and rows with no folder match, and rows of folder G do not. With a null folderId,
            // rows of every folder match.
            boolean matches = Type.valueOf(rs.getString("type")).instanceOf(type)
                    && (title == null || title.equals(rs.getString("title")))
                    && (folderId == null || folderId.equals(rs.getString("folder_id")) || (!folderOnly && rs.getString("folder_id") == null));
            return matches ? (T) fromJson(rs.getString("content")) : null;
        }).stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * The first configuration of the type, of the folder of the context before the global ones.
     */
    public <T extends ConfigurationItem> Optional<T> findFirstByType(Type type, ResolutionContext context) {
        // Without a context there is no folder filter, so the items of all folders are candidates.
        List<T> found = findAllByTypeAndTitle(type, null, context == null ? null : context.folderId(), false);
        // The first item with a folder wins, and items that are not BaseConfiguration count as
        // such too. Only when there is none does the first global item, by id order, come back.
        return found.stream().filter(ci -> !(ci instanceof BaseConfiguration) || ((BaseConfiguration) ci).getFolderId() != null).findFirst()
                .or(() -> found.stream().findFirst());
    }

    private Object[] rowValues(ConfigurationItem ci) {
        // Types without a title property store a null title, so a title search never finds them.
        Object title = ci.hasProperty("title") ? ci.getProperty("title") : null;
        String folderId = ci instanceof BaseConfiguration ? ((BaseConfiguration) ci).getFolderId() : null;
        CiJson2Writer writer = new CiJson2Writer();
        new XlrPasswordEncryptingCiConverter(PasswordEncrypter.getInstance()).writeCi(ci, writer);
        // The order must stay type, title, folder_id, content, id to match both the INSERT and the
        // UPDATE.
        return new Object[]{ci.getType().toString(), title, folderId, writer.toString(), ci.getId()};
    }

    private ConfigurationItem fromJson(String json) {
        return new XlrPasswordEncryptingCiConverter(PasswordEncrypter.getInstance()).readCi(CiJson2Reader.create(json));
    }
}
