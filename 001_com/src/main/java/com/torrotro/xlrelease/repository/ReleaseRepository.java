/*
 * Keeps each release or template as one row of XLR_RELEASES: a JSON document in content, plus the
 * id, parent, title, status, template flag, root release, calendar token and comma-joined tags
 * that searches filter on. Reads run SQL, rebuild each document through fromJson, copy the ci_uid
 * column onto the release and give its attachments lazy files. Writes build every column from the
 * whole release with rowValues, so a phase, task or link change is stored only by storing its
 * release. Attachment content is kept apart in XLR_ARTIFACTS, keyed by attachment id and the
 * release's ci_uid.
 */
package com.torrotro.xlrelease.repository;

import com.google.common.io.ByteStreams;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Writer;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.ReleaseCreationSource;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.serialization.XlrPasswordEncryptingCiConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

import static com.torrotro.xlrelease.domain.status.ReleaseStatus.TEMPLATE;

/**
 * Releases and templates, each stored whole (phases, tasks, comments, links, gate conditions, dependencies,
 * attachment metadata, variables, teams) as one JSON document beside the columns that search uses. Every read
 * returns a new, detached copy.
 */
@Repository
public class ReleaseRepository {

    private static final String COLUMNS = "ci_uid, content";

    private final JdbcTemplate jdbcTemplate;
    private final ConfigurationRepository configurationRepository;
    /** Resolves the references of a stored item: only reads. */
    private final ResolvingRepository references = (ResolvingRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[]{ResolvingRepository.class}, (proxy, method, arguments) -> {
                // A JDK dynamic proxy serves as the ResolvingRepository: a method named read
                // resolves its first argument through readReference, and any other method throws
                // UnsupportedOperationException.
                if (method.getName().equals("read")) {
                    return readReference((String) arguments[0]);
                }
                throw new UnsupportedOperationException(method.getName());
            });

    @Autowired
    public ReleaseRepository(JdbcTemplate jdbcTemplate, ConfigurationRepository configurationRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.configurationRepository = configurationRepository;
    }

    /**
     * Throws NotFoundException when no row has the id, unlike findByCalendarToken, which returns
     * null.
     */
    public Release findById(String releaseId) {
        List<Release> releases = query("SELECT " + COLUMNS + " FROM XLR_RELEASES WHERE id = ?", releaseId);
        if (releases.isEmpty()) {
            throw new NotFoundException("Release [%s] not found", releaseId);
        }
        return releases.get(0);
    }

    public Release findById(String releaseId, ResolveOptions resolveOptions) {
        return findById(releaseId);
    }

    public Release findByCalendarToken(String calendarToken) {
        List<Release> releases = query("SELECT " + COLUMNS + " FROM XLR_RELEASES WHERE calendar_token = ?", calendarToken);
        return releases.isEmpty() ? null : releases.get(0);
    }

    public boolean exists(String releaseId) {
        return column("id", releaseId) != null;
    }

    /**
     * Whether the item is a template; one that is not in the repository, such as an archived release, is none.
     */
    public boolean isTemplate(String releaseId) {
        // column gives null for a missing row, and null never equals the enum name, so this
        // returns false rather than throwing.
        return TEMPLATE.name().equals(column("status", releaseId));
    }

    public ReleaseStatus getStatus(String releaseId) {
        return ReleaseStatus.valueOf(existingColumn("status", releaseId));
    }

    public String getTitle(String releaseId) {
        // column also gives null for an SQL NULL title, and existingColumn treats that the same as
        // a missing row and throws NotFoundException.
        return existingColumn("title", releaseId);
    }

    public Release create(Release release, ReleaseCreationSource creationSource) {
        // The key holder receives the generated ci_uid of the new row, which is copied onto the
        // release so that storeContent can link artifacts to it.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement statement = connection.prepareStatement("INSERT INTO XLR_RELEASES (id, parent_id, title, status, is_template, root_release_id, calendar_token, tags, content) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            Object[] values = rowValues(release);
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return statement;
        }, keyHolder);
        release.setCiUid(((Number) keyHolder.getKeys().get("CI_UID")).intValue());
        for (Attachment attachment : release.getAttachments()) {
            // Only attachments that have a file and whose id has no artifact row yet are stored,
            // so content already under that id is not inserted a second time.
            if (attachment.getFile() != null && jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_ARTIFACTS WHERE id = ?", Integer.class, attachment.getId()) == 0) {
                storeContent(release.getCiUid(), attachment.getId(), attachment.getFileName(), attachment.getFile().getInputStream());
            }
        }
        // The result is read back from the database, so the caller gets a new copy with resolved
        // references, not the object it passed in.
        return findById(release.getId());
    }

    /**
     * Stores the release as it is now; the original is not needed for that.
     */
    public void update(Release original, Release updated) {
        Object[] values = rowValues(updated);
        // values holds nine items, with id first and content last. Dropping id leaves eight SET
        // values, copyOf pads a ninth null slot, and the id goes there for WHERE: [id, parent,
        // title, status, flag, root, token, tags, json] becomes [parent, title, status, flag,
        // root, token, tags, json, id].
        Object[] arguments = Arrays.copyOf(Arrays.copyOfRange(values, 1, values.length), values.length);
        arguments[values.length - 1] = updated.getId();
        // Zero updated rows means no release has the id, so an update never creates a row.
        if (jdbcTemplate.update("UPDATE XLR_RELEASES SET parent_id = ?, title = ?, status = ?, is_template = ?, root_release_id = ?, calendar_token = ?, tags = ?, content = ? WHERE id = ?", arguments) == 0) {
            throw new NotFoundException("Release [%s] not found", updated.getId());
        }
    }

    /**
     * Deletes the release with the content of its attachments.
     */
    public void delete(String releaseId) {
        // Artifacts go first because they are found through the release's ci_uid; once the release
        // row is gone, the subquery matches nothing and they would remain.
        jdbcTemplate.update("DELETE FROM XLR_ARTIFACTS WHERE release_uid = (SELECT ci_uid FROM XLR_RELEASES WHERE id = ?)", releaseId);
        jdbcTemplate.update("DELETE FROM XLR_RELEASES WHERE id = ?", releaseId);
    }

    public List<Release> search(ReleaseSearchByParams params) {
        StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM XLR_RELEASES WHERE 1 = 1");
        List<Object> arguments = new ArrayList<>();
        if (params.parentId() != null) {
            // With descendants, the LIKE pattern also matches deeper folders: parent
            // Applications/Folder1 also matches Applications/Folder1/Folder2.
            sql.append(params.withDescendants() ? " AND (parent_id = ? OR parent_id LIKE ?)" : " AND parent_id = ?");
            arguments.add(params.parentId());
            if (params.withDescendants()) {
                arguments.add(params.parentId() + "/%");
            }
        }
        if (params.statuses() != null) {
            // One placeholder per status: two statuses give status IN (?, ?), bound to their enum
            // names in the same order.
            sql.append(" AND status IN (").append(String.join(", ", Collections.nCopies(params.statuses().length, "?"))).append(")");
            Arrays.stream(params.statuses()).forEach(status -> arguments.add(status.name()));
        }
        if (params.title() != null) {
            sql.append(" AND title = ?");
            arguments.add(params.title());
        }
        if (params.rootReleaseId() != null) {
            sql.append(" AND root_release_id = ?");
            arguments.add(params.rootReleaseId());
        }
        // With 100 results per page, page 2 gives LIMIT 100 OFFSET 200, over rows in ci_uid order.
        sql.append(" ORDER BY ci_uid LIMIT ? OFFSET ?");
        arguments.add(params.page().resultsPerPage());
        arguments.add(params.page().offset());
        return query(sql.toString(), arguments.toArray());
    }

    /**
     * At most limitNumber tags of the releases and templates, in alphabetical order.
     */
    public Set<String> getAllTags(int limitNumber) {
        Set<String> tags = new TreeSet<>();
        // rowValues stores an empty string for a release without tags, so those rows are skipped;
        // each other value is split on commas.
        jdbcTemplate.queryForList("SELECT tags FROM XLR_RELEASES WHERE tags <> ''", String.class)
                .forEach(csv -> tags.addAll(Arrays.asList(csv.split(","))));
        // The TreeSet sorts and drops duplicates before the limit, and the LinkedHashSet keeps
        // that order: with a limit of 2, tags b, a, c, a give a, b.
        return tags.stream().limit(limitNumber).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Every stored release and template, for the start-up checks.
     */
    public List<Release> findAll() {
        return query("SELECT " + COLUMNS + " FROM XLR_RELEASES ORDER BY ci_uid");
    }

    /**
     * Reads a release, phase or task of another release, or a configuration, for a reference of a stored item.
     * An item of another release is read without resolving its own references, so that releases that depend on
     * each other can be read; a missing release gives null, which the converter leaves out.
     */
    private ConfigurationItem readReference(String id) {
        if (Ids.isConfigurationId(id)) {
            return configurationRepository.read(id);
        }
        List<String> contents = jdbcTemplate.queryForList("SELECT content FROM XLR_RELEASES WHERE id = ?", String.class, Ids.releaseIdFrom(id));
        if (contents.isEmpty()) {
            return null;
        }
        // A fresh converter reads the document and resolveReferences is not called on it; planItem
        // then picks the item the id names, or null.
        return planItem(new XlrPasswordEncryptingCiConverter(PasswordEncrypter.getInstance()).readCi(CiJson2Reader.create(contents.get(0))), id);
    }

    /**
     * The release itself, or its phase or task of the id; null when it has none.
     */
    public static PlanItem planItem(Release release, String id) {
        // The kind comes from the last name of the id: Release gives the release itself, Phase
        // searches the phases, and any other kind searches all tasks.
        if (Ids.isReleaseId(id)) {
            return release;
        }
        List<? extends PlanItem> items = Ids.isPhaseId(id) ? release.getPhases() : release.getAllTasks();
        return items.stream().filter(item -> Ids.normalizeId(id).equals(item.getId())).findFirst().orElse(null);
    }

    public String toJson(ConfigurationItem ci) {
        CiJson2Writer writer = new CiJson2Writer();
        new XlrPasswordEncryptingCiConverter(PasswordEncrypter.getInstance()).writeCi(ci, writer);
        return writer.toString();
    }

    /**
     * The item of a stored document, with its references resolved.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T fromJson(String json) {
        XlrPasswordEncryptingCiConverter converter = new XlrPasswordEncryptingCiConverter(PasswordEncrypter.getInstance());
        T ci = converter.readCi(CiJson2Reader.create(json));
        // resolveReferences runs on the same converter after readCi, and is given the proxy, which
        // answers only read.
        converter.resolveReferences(references);
        return ci;
    }

    /**
     * Stores content under the id; a content that cannot be read, such as one past the upload limit, is refused.
     */
    void storeContent(Integer releaseCiUid, String artifactId, String name, InputStream content) {
        byte[] bytes;
        try (InputStream in = content) {
            bytes = ByteStreams.toByteArray(in);
        } catch (IOException e) {
            // A read failure becomes a TransientDataAccessResourceException, and no artifact row
            // is written.
            throw new TransientDataAccessResourceException("Could not store " + name, e);
        }
        jdbcTemplate.update("INSERT INTO XLR_ARTIFACTS (id, release_uid, name, content) VALUES (?, ?, ?, ?)", artifactId, releaseCiUid, name, bytes);
    }

    /**
     * The file of an attachment, whose stored content is read when the file is first read.
     */
    public StreamWrappingOverthereFile storedFile(Attachment attachment) {
        String attachmentId = attachment.getId();
        return new StreamWrappingOverthereFile(attachment.getFileName(), new InputStream() {
            private ByteArrayInputStream content;

            // The artifact row is queried only on the first read, and the bytes are kept for later
            // reads; a missing row gives an empty stream, whose read returns -1 at once.
            private ByteArrayInputStream content() {
                if (content == null) {
                    List<byte[]> contents = jdbcTemplate.query("SELECT content FROM XLR_ARTIFACTS WHERE id = ?", (rs, row) -> rs.getBytes(1), attachmentId);
                    content = new ByteArrayInputStream(contents.isEmpty() ? new byte[0] : contents.get(0));
                }
                return content;
            }

            @Override
            public int read() {
                return content().read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                return content().read(buffer, offset, length);
            }
        });
    }

    private List<Release> query(String sql, Object... arguments) {
        return jdbcTemplate.query(sql, (rs, row) -> {
            Release release = fromJson(rs.getString("content"));
            release.setCiUid(rs.getInt("ci_uid"));
            // Each attachment gets a lazy file, so no artifact content is loaded until something
            // reads it.
            release.getAttachments().forEach(attachment -> attachment.setFile(storedFile(attachment)));
            return release;
        }, arguments);
    }

    private Object[] rowValues(Release release) {
        // The order matches the INSERT columns in create; update relies on id being first and
        // content last. is_template is derived from status, and missing tags become an empty
        // string.
        return new Object[]{release.getId(), Ids.getParentId(release.getId()), release.getTitle(), release.getStatus().name(),
                release.getStatus() == TEMPLATE, release.getRootReleaseId(), release.getCalendarLinkToken(),
                release.getTags() == null ? "" : String.join(",", release.getTags()), toJson(release)};
    }

    private String column(String column, String releaseId) {
        // The column name is joined into the SQL text while the id is bound; null comes back both
        // for no row and for an SQL NULL value.
        List<String> values = jdbcTemplate.queryForList("SELECT " + column + " FROM XLR_RELEASES WHERE id = ?", String.class, releaseId);
        return values.isEmpty() ? null : values.get(0);
    }

    private String existingColumn(String column, String releaseId) {
        String value = column(column, releaseId);
        if (value == null) {
            throw new NotFoundException("Release [%s] not found", releaseId);
        }
        return value;
    }
}
