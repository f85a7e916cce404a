package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import scala.Option;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.Ids.ROOT_FOLDER_ID;
import static com.torrotro.xlrelease.repository.Ids.SEPARATOR;

/**
 * The folders, stored in XLR_FOLDERS: the id (the path of the folder names from the root folder), the parent and the
 * title, unique among the folders of a parent; the content column holds the variables of the folder
 * ({@link FolderVariableService}). Folder ids are
 * part of the ids of all that the folder holds, so a move gives the folder and all it holds new ids.
 */
@Service
public class FolderService {

    /** The id columns of the stored items, and the tables whose JSON content holds ids. */
    private static final String[][] ID_COLUMNS = {{"XLR_FOLDERS", "id"}, {"XLR_FOLDERS", "parent_id"}, {"XLR_RELEASES", "id"},
            {"XLR_RELEASES", "parent_id"}, {"XLR_RELEASES", "root_release_id"}, {"XLR_ARCHIVED_RELEASES", "id"}, {"XLR_TEAMS", "id"},
            {"XLR_TEAMS", "container_id"}, {"XLR_CONFIGURATIONS", "id"}, {"XLR_CONFIGURATIONS", "folder_id"}, {"XLR_ARTIFACTS", "id"},
            {"XLR_ROLE_PERMISSIONS", "ci_id"}, {"XLR_ACTIVITY_LOGS", "container_id"}};
    private static final String[] CONTENT_TABLES = {"XLR_FOLDERS", "XLR_RELEASES", "XLR_ARCHIVED_RELEASES", "XLR_TEAMS", "XLR_CONFIGURATIONS"};

    private final JdbcTemplate jdbcTemplate;
    private final CiIdService ciIdService;
    private final PermissionChecker permissions;
    private final ReleaseRepository releaseRepository;
    private final ReleaseService releaseService;
    private final ReleaseSearchService releaseSearchService;
    private final TeamService teamService;

    @Autowired
    public FolderService(JdbcTemplate jdbcTemplate, CiIdService ciIdService, PermissionChecker permissions, ReleaseRepository releaseRepository,
                         @Lazy ReleaseService releaseService, ReleaseSearchService releaseSearchService, TeamService teamService) {
        this.jdbcTemplate = jdbcTemplate;
        this.ciIdService = ciIdService;
        this.permissions = permissions;
        this.releaseRepository = releaseRepository;
        this.releaseService = releaseService;
        this.releaseSearchService = releaseSearchService;
        this.teamService = teamService;
    }

    /**
     * The folder with its subfolders, depth levels down.
     */
    @Timed
    public Folder findById(String folderId, Integer depth) {
        Folder folder = read(folderId).orElseThrow(() -> new NotFoundException("Folder [%s] not found", folderId));
        addChildren(folder, depth == null ? Page.DEFAULT_DEPTH() : depth);
        return folder;
    }

    /**
     * The folder at the path of folder titles below the root folder, such as "Team A/Backend"; the folders on the way
     * are those the user may view.
     */
    @Timed
    public Folder findByPath(String path, Integer depth) {
        checkArgument(!Strings.isNullOrEmpty(path), "A folder path is needed");
        String folderId = ROOT_FOLDER_ID;
        for (String title : path.split(SEPARATOR)) {
            if (!title.isEmpty()) {
                String parentId = folderId;
                folderId = findChild(parentId, title).filter(this::canView)
                        .orElseThrow(() -> new NotFoundException("Folder with path [%s] not found", path)).getId();
            }
        }
        return findById(folderId, depth);
    }

    /**
     * A page of the subfolders of the folder that the user may view, with their own subfolders depth - 1 levels down.
     */
    @Timed
    public List<Folder> listViewableFolders(String parentId, Page page, Boolean decorateWithPermissions) {
        List<Folder> folders = children(parentId).stream().skip(page.offset()).limit(page.resultsPerPage()).collect(Collectors.toList());
        folders.forEach(folder -> addChildren(folder, page.depth() - 1));
        return folders;
    }

    @Timed
    public List<Release> searchTemplates(String folderId, Page page) {
        return releaseSearchService.findAllTemplateIdsAndTitles(page.page(), (long) page.resultsPerPage(), Option.apply(folderId))
                .getItems().stream().map(Release.class::cast).collect(Collectors.toList());
    }

    /**
     * The releases of the folder and of the folders below it.
     */
    @Timed
    public ReleaseSearchResult searchReleases(String folderId, ReleasesFilters filters, Page page) {
        filters.setParentId(folderId);
        return releaseSearchService.search(filters, page.page(), (long) page.resultsPerPage(), page.depth());
    }

    /**
     * Adds a folder below the parent; a folder at the top gets the system teams, with the user as folder owner.
     */
    @Timed
    public Folder create(String parentId, Folder folder) {
        checkArgument(!Strings.isNullOrEmpty(folder.getTitle()), "A folder needs a title");
        findById(parentId, 0);
        checkTitleIsFree(parentId, folder.getTitle());
        Folder created = new Folder();
        created.setId(ciIdService.getUniqueId(Type.valueOf(Folder.class), parentId));
        created.setTitle(folder.getTitle());
        jdbcTemplate.update("INSERT INTO XLR_FOLDERS (id, parent_id, title) VALUES (?, ?, ?)", created.getId(), parentId, created.getTitle());
        if (Ids.isRoot(parentId)) {
            teamService.saveTeamsToPlatform(created.getId(), systemTeams());
        }
        return findById(created.getId(), 0);
    }

    @Timed
    public void rename(String folderId, String newName) {
        checkArgument(!Strings.isNullOrEmpty(newName), "A folder needs a title");
        Folder folder = findById(folderId, 0);
        if (!newName.equals(folder.getTitle())) {
            checkTitleIsFree(Ids.getParentId(folderId), newName);
            jdbcTemplate.update("UPDATE XLR_FOLDERS SET title = ? WHERE id = ?", newName, folderId);
        }
    }

    /**
     * Deletes the folder with its subfolders, templates, releases, teams, variables and configurations; refused while
     * one of its releases has not finished.
     */
    @Timed
    public void delete(String folderId) {
        checkArgument(!Ids.isRoot(folderId), "Cannot delete root folder");
        findById(folderId, 0);
        List<Release> releases = releasesIn(folderId);
        releases.stream().filter(release -> !release.isTemplate() && !release.isDefunct()).findFirst().ifPresent(release -> {
            throw new IllegalArgumentException(String.format("Folder cannot be deleted, its release '%s' is %s", release.getTitle(), release.getStatus()));
        });
        releases.forEach(release -> {
            if (release.isTemplate()) {
                releaseService.deleteTemplate(release.getId());
            } else {
                releaseService.delete(release.getId());
            }
        });
        inTransaction(() -> {
            jdbcTemplate.update("DELETE FROM XLR_TEAMS WHERE " + inSubtree("container_id"), subtreeArguments(folderId));
            jdbcTemplate.update("DELETE FROM XLR_CONFIGURATIONS WHERE " + inSubtree("folder_id"), subtreeArguments(folderId));
            jdbcTemplate.update("DELETE FROM XLR_FOLDERS WHERE " + inSubtree("id"), subtreeArguments(folderId));
        });
    }

    /**
     * Moves the folder below another one. Refused while one of its releases runs, as that release has ids that the move
     * changes. A folder moved to the top keeps the teams that gave permissions on it.
     */
    @Timed
    public void move(String folderId, String newParentId) {
        checkArgument(!Ids.isRoot(folderId), "Cannot move root folder");
        Folder folder = findById(folderId, 0);
        findById(newParentId, 0);
        String oldParentId = Ids.getParentId(folderId);
        if (oldParentId.equals(Ids.normalizeId(newParentId))) {
            return;
        }
        checkArgument(!isInSubtree(newParentId, folderId), "Cannot move folder '%s' into itself", folder.getTitle());
        checkTitleIsFree(newParentId, folder.getTitle());
        releasesIn(folderId).stream().filter(release -> release.getStatus().isActive()).findFirst().ifPresent(release -> {
            throw new IllegalArgumentException(String.format("Folder cannot be moved, its release '%s' is %s", release.getTitle(), release.getStatus()));
        });
        String newId = Ids.normalizeId(newParentId) + SEPARATOR + Ids.getName(folderId);
        List<Team> teams = teamService.getEffectiveTeams(folderId);
        inTransaction(() -> {
            changeIds(folderId, newId);
            jdbcTemplate.update("UPDATE XLR_FOLDERS SET parent_id = ? WHERE id = ?", Ids.normalizeId(newParentId), newId);
        });
        if (Ids.isRoot(newParentId)) {
            keepTeams(newId, teams);
        }
    }

    /**
     * Moves the template into the folder. In a folder below the root the template has the teams of the folder: its own
     * teams are removed, and with mergeTeams first added to those of the folder.
     */
    @Timed
    public void moveTemplate(String folderId, String templateId, boolean mergeTeams) {
        findById(folderId, 0);
        checkArgument(releaseRepository.isTemplate(templateId), "Only templates can be moved, '%s' is no template", templateId);
        String newId = Ids.normalizeId(folderId) + SEPARATOR + Ids.getName(templateId);
        if (newId.equals(Ids.normalizeId(templateId))) {
            return;
        }
        List<Team> teams = teamService.getEffectiveTeams(templateId);
        List<Team> ownTeams = teamService.getStoredTeams(templateId);
        if (!Ids.isRoot(folderId)) {
            if (mergeTeams) {
                mergeTeams(folderId, ownTeams);
            }
            teamService.deleteTeamsFromPlatform(templateId);
        }
        inTransaction(() -> {
            changeIds(templateId, newId);
            jdbcTemplate.update("UPDATE XLR_RELEASES SET parent_id = ? WHERE id = ?", Ids.normalizeId(folderId), newId);
        });
        if (Ids.isRoot(folderId)) {
            keepTeams(newId, teams);
        }
    }

    private Optional<Folder> read(String folderId) {
        if (Ids.isNullId(folderId)) {
            return Optional.empty();
        }
        return jdbcTemplate.query("SELECT id, title FROM XLR_FOLDERS WHERE id = ?", (rs, row) -> folder(rs.getString(1), rs.getString(2)),
                Ids.normalizeId(folderId)).stream().findFirst();
    }

    private List<Folder> children(String parentId) {
        return jdbcTemplate.query("SELECT id, title FROM XLR_FOLDERS WHERE parent_id = ? ORDER BY title", (rs, row) -> folder(rs.getString(1), rs.getString(2)),
                Ids.normalizeId(parentId)).stream().filter(this::canView).collect(Collectors.toList());
    }

    private Optional<Folder> findChild(String parentId, String title) {
        return jdbcTemplate.query("SELECT id, title FROM XLR_FOLDERS WHERE parent_id = ? AND title = ?", (rs, row) -> folder(rs.getString(1), rs.getString(2)),
                parentId, title).stream().findFirst();
    }

    private static Folder folder(String id, String title) {
        Folder folder = new Folder();
        folder.setId(id);
        folder.setTitle(title);
        return folder;
    }

    private void addChildren(Folder folder, int depth) {
        if (depth > 0) {
            folder.setChildren(children(folder.getId()));
            folder.getChildren().forEach(child -> addChildren(child, depth - 1));
        }
    }

    private boolean canView(Folder folder) {
        return permissions.hasGlobalPermission(XLReleasePermissions.AUDIT_ALL) || permissions.hasPermission(XLReleasePermissions.VIEW_FOLDER, folder.getId());
    }

    private void checkTitleIsFree(String parentId, String title) {
        if (findChild(Ids.normalizeId(parentId), title).isPresent()) {
            throw new ItemAlreadyExistsException("A folder with title '%s' already exists in [%s]", title, parentId);
        }
    }

    private List<Release> releasesIn(String folderId) {
        return releaseRepository.search(new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, Page.DEFAULT_DEPTH()), Ids.normalizeId(folderId),
                ReleaseStatus.values(), null, null, true));
    }

    private static boolean isInSubtree(String id, String folderId) {
        String normalized = Ids.normalizeId(id);
        return normalized.equals(Ids.normalizeId(folderId)) || normalized.startsWith(Ids.normalizeId(folderId) + SEPARATOR);
    }

    private static String inSubtree(String column) {
        return "(" + column + " = ? OR SUBSTRING(" + column + ", 1, ?) = ?)";
    }

    private static Object[] subtreeArguments(String id) {
        String prefix = Ids.normalizeId(id) + SEPARATOR;
        return new Object[]{Ids.normalizeId(id), prefix.length(), prefix};
    }

    /**
     * Gives the item with the old id, and all stored items whose ids begin with it, the new id in its place, in their
     * columns and in their JSON content.
     */
    private void changeIds(String oldId, String newId) {
        String from = Ids.normalizeId(oldId);
        for (String[] column : ID_COLUMNS) {
            jdbcTemplate.update("UPDATE " + column[0] + " SET " + column[1] + " = CONCAT(?, SUBSTRING(" + column[1] + ", ?)) WHERE " + inSubtree(column[1]),
                    newId, from.length() + 1, from, from.length() + 1, from + SEPARATOR);
        }
        for (String table : CONTENT_TABLES) {
            jdbcTemplate.update("UPDATE " + table + " SET content = REPLACE(REPLACE(content, ?, ?), ?, ?) WHERE content LIKE ?",
                    "\"" + from + "\"", "\"" + newId + "\"", "\"" + from + SEPARATOR, "\"" + newId + SEPARATOR, "%\"" + from + "%");
        }
    }

    /**
     * Stores the teams on the item when it has none of its own, so that a move to the top keeps its permissions.
     */
    private void keepTeams(String containerId, List<Team> teams) {
        if (teamService.getStoredTeams(containerId).isEmpty() && !teams.isEmpty()) {
            teams.forEach(team -> team.setId(null));
            teamService.saveTeamsToPlatform(containerId, teams);
        }
    }

    /**
     * Adds the members, roles and permissions of the teams to the teams of the folder of the same name, or adds them as
     * new teams of the folder.
     */
    private void mergeTeams(String folderId, List<Team> teams) {
        List<Team> folderTeams = new ArrayList<>(teamService.getEffectiveTeams(folderId));
        folderTeams.stream().filter(team -> !Ids.normalizeId(folderId).equals(Ids.getParentId(team.getId()))).forEach(team -> team.setId(null));
        for (Team team : teams) {
            Optional<Team> sameName = folderTeams.stream().filter(t -> t.getTeamName().equals(team.getTeamName())).findFirst();
            if (sameName.isPresent()) {
                addMissing(sameName.get().getMembers(), team.getMembers());
                addMissing(sameName.get().getRoles(), team.getRoles());
                addMissing(sameName.get().getPermissions(), team.getPermissions());
            } else {
                team.setId(null);
                folderTeams.add(team);
            }
        }
        teamService.saveTeamsToPlatform(Ids.normalizeId(folderId), folderTeams);
    }

    private static void addMissing(List<String> to, List<String> values) {
        values.stream().filter(value -> !to.contains(value)).forEach(to::add);
    }

    private static List<Team> systemTeams() {
        List<String> ownerPermissions = new ArrayList<>(XLReleasePermissions.getFolderPermissions());
        ownerPermissions.addAll(XLReleasePermissions.getTemplatePermissions());
        List<String> templatePermissions = new ArrayList<>(XLReleasePermissions.getTemplateOnlyPermissions());
        templatePermissions.add(XLReleasePermissions.VIEW_FOLDER.getPermissionName());
        List<String> releasePermissions = new ArrayList<>(XLReleasePermissions.getReleasePermissions());
        releasePermissions.addAll(XLReleasePermissions.getTriggerPermissions());
        releasePermissions.add(XLReleasePermissions.VIEW_FOLDER.getPermissionName());
        List<Team> teams = new ArrayList<>();
        teams.add(team(Team.FOLDER_OWNER_TEAM_NAME, ownerPermissions, Permissions.getAuthenticatedUserName()));
        teams.add(team("Template Owner", templatePermissions, null));
        teams.add(team(Release.ADMIN_TEAM_NAME, releasePermissions, null));
        return teams;
    }

    private static Team team(String name, List<String> permissions, String member) {
        Team team = Type.valueOf(Team.class).getDescriptor().newInstance(null);
        team.setTeamName(name);
        team.setPermissions(permissions);
        if (member != null) {
            team.addMember(member);
        }
        return team;
    }

    private void inTransaction(Runnable work) {
        new TransactionTemplate(new DataSourceTransactionManager(jdbcTemplate.getDataSource())).executeWithoutResult(status -> work.run());
    }
}
