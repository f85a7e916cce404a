/*
 * Creates, updates, deletes and reads teams for releases and other containers, storing them
 * through TeamRepository and publishing a team event for each change on the event bus.
 * Release-based operations first check that the release is updatable and not inside a folder. They
 * then change the release's in-memory team list and persist the whole list through
 * saveTeamsToPlatform. Reads resolve "effective" teams through getEffectiveSecuredCi and "stored"
 * teams through getSecuredCi. Archived releases are answered from the teams carried on the
 * archived release instead. Missing team ids are filled from CiIdService before anything is
 * stored.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.PermissionsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TeamCreatedEvent;
import com.torrotro.xlrelease.domain.events.TeamDeletedEvent;
import com.torrotro.xlrelease.domain.events.TeamUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.domain.utils.Diff;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.security.SecuredCi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import scala.Tuple2;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.xlrelease.repository.Ids.getName;
import static com.torrotro.xlrelease.repository.Ids.getParentId;
import static com.torrotro.xlrelease.repository.Ids.isNullId;
import static com.torrotro.xlrelease.repository.Ids.isReleaseId;
import static java.util.stream.Collectors.toSet;
import static scala.collection.JavaConverters.asJavaIterable;
import static scala.compat.java8.ScalaStreamSupport.stream;

@Service
public class TeamService {
    /**
     * Parent path under the configuration root, used as the container when generating ids for
     * global roles in generateIdIfNecessary(Role).
     */
    public static final String GLOBAL_ROLES_ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/security/global";

    private TeamRepository teamRepository;
    private ReleaseRepository releaseRepository;
    private ArchivingService archivingService;
    private SecuredCis securedCis;
    private XLReleaseEventBus eventBus;
    private CiIdService ciIdService;

    @Autowired
    public TeamService(TeamRepository teamRepository, ReleaseRepository releaseRepository, ArchivingService archivingService, SecuredCis securedCis, XLReleaseEventBus eventBus, CiIdService ciIdService) {
        this.teamRepository = teamRepository;
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.securedCis = securedCis;
        this.eventBus = eventBus;
        this.ciIdService = ciIdService;
    }

    @Timed
    public Team addTeam(Release release, Team team) {
        // checkArgument throws IllegalArgumentException with the formatted message, so nothing is
        // created for a non-updatable release or one inside a folder.
        checkArgument(release.isUpdatable(), "Can't add team to release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!Ids.isInFolder(release.getId()), "Can't add team to release '%s' because it is inside a folder", release.getTitle());

        // The id must exist before create, so that it is generated under the release's id.
        generateIdIfNecessary(release.getId(), team);

        Team addedTeam = teamRepository.create(release.getId(), team);

        // Keeps the caller's release object in step with what was just stored, without reloading
        // it.
        release.addTeam(addedTeam);

        eventBus.publish(TeamCreatedEvent.apply(release, addedTeam));
        return addedTeam;
    }

    /**
     * Unlike the release overload, this performs no updatable or folder check and keys the event
     * by the container id only.
     */
    @Timed
    public Team addTeam(String containerId, Team team) {
        generateIdIfNecessary(containerId, team);

        Team addedTeam = teamRepository.create(containerId, team);

        eventBus.publish(TeamCreatedEvent.apply(containerId, addedTeam));
        return addedTeam;
    }

    @Timed
    public Team updateTeam(String teamId, Team newTeam) {
        // The owning release is found from the team id itself, so the caller needs only the team
        // id.
        String releaseId = Ids.releaseIdFrom(teamId);
        Release release = releaseRepository.findById(releaseId);

        checkArgument(release.isUpdatable(), "Can't update team on release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!Ids.isInFolder(releaseId), "Can't update team on release '%s' because it is inside a folder", release.getTitle());

        // Loads the teams stored directly on the release, so getTeamWithId below sees the
        // persisted version rather than whatever the release object held.
        decorateWithStoredTeams(release);
        Team team = release.getTeamWithId(teamId);

        // A system team may be updated, but only if its name is unchanged.
        if (team.isSystemTeam()) {
            checkArgument(newTeam.getTeamName().equals(team.getTeamName()), "Cannot rename a system release");
        }

        // The clone keeps the pre-update state for the event, because the team fetched above is
        // what gets returned after updateTeam.
        final Team original = CiCloneHelper.cloneCi(team);
        release.updateTeam(newTeam);

        // false suppresses the diff-based events in saveTeamsToPlatform, so only the single
        // TeamUpdatedEvent below is published.
        saveTeamsToPlatform(release, false);

        eventBus.publish(TeamUpdatedEvent.apply(release, original, newTeam));

        return team;
    }

    @Timed
    public List<Team> updateTeams(String releaseId, List<Team> updatedTeams) {
        Release release = releaseRepository.findById(releaseId);

        checkArgument(release.isUpdatable(), "Can't update teams on release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!Ids.isInFolder(releaseId), "Can't update teams on release '%s' because it is inside a folder", release.getTitle());
        decorateWithStoredTeams(release);

        List<Team> currentTeams = release.getTeams();

        // Snapshot of permissions by team name taken before any change, compared after the edits
        // to decide on a PermissionsUpdatedEvent.
        Map<String, Set<String>> currentPermissions = getTeamsPermissions(currentTeams);

        Set<String> updatedTeamIds = updatedTeams.stream().map(BaseConfigurationItem::getId).collect(toSet());
        Set<String> currentTeamIds = currentTeams.stream().map(BaseConfigurationItem::getId).collect(toSet());

        // Partition by id: with current {A, B} and updated {B, C}, A is deleted, B is updated and
        // C is created.
        Set<Team> toDelete = currentTeams.stream().filter(t -> !updatedTeamIds.contains(t.getId())).collect(toSet());
        Set<Team> toUpdate = updatedTeams.stream().filter(t -> currentTeamIds.contains(t.getId())).collect(toSet());
        Set<Team> toCreate = updatedTeams.stream().filter(t -> !currentTeamIds.contains(t.getId())).collect(toSet());

        List<XLReleaseEvent> teamEvents = new ArrayList<>();

        toDelete.forEach(t -> {
            release.deleteTeam(t.getId());
            teamEvents.add(TeamDeletedEvent.apply(release, t));
        });

        toUpdate.forEach(t -> {
            Team currentTeam = release.getTeamWithId(t.getId());
            final Team original = CiCloneHelper.cloneCi(currentTeam);

            release.updateTeam(t);
            // Only a team that actually differs from its previous state produces an update event.
            if (!original.equals(t)) {
                teamEvents.add(TeamUpdatedEvent.apply(release, original, t));
            }
        });

        toCreate.forEach(t -> {
            release.addTeam(t);
            teamEvents.add(TeamCreatedEvent.apply(release, t));
        });

        Map<String, Set<String>> newPermissions = getTeamsPermissions(release.getTeams());

        // Any change to a name's permission set, including teams added or removed, triggers a
        // single event carrying all teams.
        if (!newPermissions.equals(currentPermissions)) {
            teamEvents.add(new PermissionsUpdatedEvent(release.getTeams()));
        }

        // Saving happens before publishing, so if the save throws, none of the collected events
        // are sent.
        saveTeamsToPlatform(release, false);

        teamEvents.forEach(eventBus::publish);

        return release.getTeams();
    }

    @Timed
    public void deleteTeam(Release release, String teamId) {
        checkArgument(release.isUpdatable(), "Can't delete team from release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!Ids.isInFolder(release.getId()), "Can't delete team from release '%s' because it is inside a folder", release.getTitle());

        // Captured before deletion so the event can still carry the removed team.
        Team team = release.getTeamWithId(teamId);

        release.deleteTeam(teamId);

        saveTeamsToPlatform(release, false);


        eventBus.publish(TeamDeletedEvent.apply(release, team));
    }

    @Timed
    public void deleteTeam(String containerId, String teamId) {
        List<Team> teams = getEffectiveTeams(containerId);
        // The lookup happens before the repository delete, so an unknown id fails with
        // IllegalStateException and nothing is removed.
        Team toDelete = teams.stream().filter(t -> t.getId().equals(teamId)).findFirst().orElseThrow(() -> new IllegalStateException("Container " + containerId + " doesn't contain team with id " + teamId));

        teamRepository.delete(teamId);
        eventBus.publish(TeamDeletedEvent.apply(containerId, toDelete));
    }

    /**
     * Public overloads publish diff events. The private ones are called with false by release
     * methods that publish their own events.
     */
    public List<Team> saveTeamsToPlatform(Release release) {
        return saveTeamsToPlatform(release, true);
    }

    private List<Team> saveTeamsToPlatform(Release release, boolean publishEvent) {
        return saveTeamsToPlatform(release.getId(), release.getTeams(), publishEvent);
    }

    public List<Team> saveTeamsToPlatform(String containerId, List<Team> teams) {
        return saveTeamsToPlatform(containerId, teams, true);
    }

    private List<Team> saveTeamsToPlatform(String containerId, List<Team> teams, boolean publishEvents) {
        // Every team that already has an id must be a direct child of containerId; otherwise the
        // whole save is rejected before anything is changed.
        Optional<Team> invalidTeam = teams.stream().filter(it -> !isNullId(it.getId()) && !containerId.equals(getParentId(it.getId()))).findFirst();
        checkArgument(!invalidTeam.isPresent(), "Cannot save team '%s' as it does not belong to '%s'", invalidTeam, containerId);

        teams.forEach((team) -> {
            // Names are trimmed in place on the caller's team objects before saving.
            if (team.getTeamName() != null) {
                team.setTeamName(team.getTeamName().trim());
            }
            generateIdIfNecessary(containerId, team);
        });

        // The previous teams are read only when events are needed, and must be read before the
        // save overwrites them.
        List<Team> originalTeams = publishEvents ? getEffectiveTeams(containerId) : null;
        List<Team> newTeams = teamRepository.saveTeamsToPlatform(containerId, teams);

        if (publishEvents) {
            // Teams are matched by id: with previous {t1, t2} and saved {t2', t3}, t1 gets a
            // delete event, t3 a create event, and t2 an update event only if t2' is not equal to
            // t2.
            Diff<String, Team> differences = Diff.applyWithKeyMapping(originalTeams, newTeams, BaseConfigurationItem::getId);
            asJavaIterable(differences.deletedValues()).forEach(t -> eventBus.publish(TeamDeletedEvent.apply(containerId, t)));

            asJavaIterable(differences.newValues()).forEach(t -> eventBus.publish(TeamCreatedEvent.apply(containerId, t)));

            stream(differences.updatedPairs())
                    .filter(this::areTeamsDifferent)
                    .forEach(teamTuple2 -> eventBus.publish(TeamUpdatedEvent.apply(containerId, teamTuple2._1, teamTuple2._2)));
        }

        return newTeams;
    }

    /**
     * Pair is (before, after), compared with Team.equals.
     */
    private boolean areTeamsDifferent(Tuple2<Team, Team> updatedPair) {
        Team before = updatedPair._1;
        Team after = updatedPair._2;

        return !before.equals(after);
    }

    public void deleteTeamsFromPlatform(String containerId) {
        // Read before deleting, since afterwards the repository can no longer supply the teams for
        // the events.
        List<Team> teamsToDelete = getEffectiveTeams(containerId);
        teamRepository.deleteTeamsFromPlatform(containerId);

        teamsToDelete.forEach(t -> eventBus.publish(TeamDeletedEvent.apply(containerId, t)));
    }

    public Optional<Team> findTeamByName(String containerId, String teamName) {
        // Returns the first match in getEffectiveTeams order if several teams share the name, and
        // empty if none match.
        return findTeamsByNames(containerId, Collections.singletonList(teamName)).findFirst();
    }

    public Stream<Team> findTeamsByNames(String containerId, Collection<String> teamNames) {
        // The effective teams are loaded immediately; only the name filtering is lazy.
        return getEffectiveTeams(containerId).stream().filter(team -> teamNames.contains(team.getTeamName()));
    }

    public void decorateWithEffectiveTeams(Release release) {
        release.setTeams(getEffectiveTeams(release));
    }

    public List<Team> getEffectiveTeams(Release release) {
        // Archived releases are not read from the repository; their teams travel with the release
        // object.
        if (release.isArchived()) {
            return release.getTeams();
        } else {
            return teamRepository.getTeams(securedCis.getEffectiveSecuredCi(release.getId()));
        }
    }

    public List<Team> getEffectiveTeams(Folder folder) {
        // When the folder's internal id equals its secured CI, the folder is its own secured CI,
        // so a SecuredCi is built directly instead of being resolved through securedCis.
        return teamRepository.getTeams(folder.get$internalId() != null && folder.get$internalId().equals(folder.get$securedCi()) ?
                new SecuredCi(folder.getId(), folder.get$internalId()) : securedCis.getEffectiveSecuredCi(folder.getId()));
    }

    public List<Team> getEffectiveTeams(String containerId) {
        // For an archived release, the teams come from the archive copy.
        if (isArchivedRelease(containerId)) {
            return archivingService.getRelease(containerId).getTeams();
        } else {
            return teamRepository.getTeams(securedCis.getEffectiveSecuredCi(containerId));
        }
    }

    public void decorateWithStoredTeams(Release release) {
        release.setTeams(getStoredTeams(release));
    }

    /**
     * Stored teams use getSecuredCi for the release's own id, whereas effective teams use
     * getEffectiveSecuredCi.
     */
    public List<Team> getStoredTeams(Release release) {
        if (release.isArchived()) {
            return release.getTeams();
        } else {
            return teamRepository.getTeams(securedCis.getSecuredCi(release.getId()));
        }
    }

    public List<Team> getStoredTeams(String containerId) {
        if (isArchivedRelease(containerId)) {
            return archivingService.getRelease(containerId).getTeams();
        } else {
            return teamRepository.getTeams(securedCis.getSecuredCi(containerId));
        }
    }

    private Map<String, Set<String>> getTeamsPermissions(Collection<Team> teams) {
        // Keys by team name, so two teams with the same name make Collectors.toMap throw
        // IllegalStateException.
        return teams.stream().collect(Collectors.toMap(Team::getTeamName, team -> new HashSet<>(team.getPermissions())));
    }

    private boolean isArchivedRelease(String containerId) {
        // A release id counts as archived only if it is absent from the live repository and
        // present in the archive.
        return isReleaseId(containerId) && !releaseRepository.exists(containerId) && archivingService.exists(containerId);
    }

    public void generateIdIfNecessary(String containerId, Team team) {
        // An existing id is kept; only a null id, as judged by isNullId, is replaced.
        if (isNullId(team.getId())) team.setId(ciIdService.getUniqueId(Type.valueOf(Team.class), containerId));
    }

    public void generateIdIfNecessary(Role role) {
        // A null role, or one with a non-null id other than "-1", is left unchanged; the generated
        // id is passed through Ids.getName before being set.
        if (role != null && (isNullId(role.getId()) || "-1".equals(role.getId()))) {
            role.setId(getName(ciIdService.getUniqueId("Role", GLOBAL_ROLES_ROOT)));
        }
    }
}
