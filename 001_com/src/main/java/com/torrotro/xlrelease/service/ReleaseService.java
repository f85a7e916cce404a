/*
 * Creates, copies, imports, looks up, updates and deletes releases and templates, and keeps the
 * release repository, the team store, the archive and the event bus in step. Creation assigns a
 * unique id under a folder, adds a blank first phase, and sets default teams. Release creation
 * also gives a new calendar token. The release is then persisted, its teams are saved, and it is
 * decorated with global and folder variables, effective security and the server URL before events
 * go out. Creating from a template clones the template, copies the caller's metadata and variables
 * onto the clone, shifts its children in time and rewrites its ids under the target folder.
 * Updates clone the stored object first, so the repository and the update event get a
 * before-and-after pair. Title and full lookups fall back to the archive when the live repository
 * does not have the release.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;
import com.torrotro.xlplatform.coc.service.PersistenceParams;
import com.torrotro.xlrelease.api.internal.DecoratorsCache;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.v1.forms.CreateRelease;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.CreatedFromTemplate;
import com.torrotro.xlrelease.domain.events.CreatedFromTemplateByTrigger;
import com.torrotro.xlrelease.domain.events.CreatedWithoutTemplate;
import com.torrotro.xlrelease.domain.events.Imported;
import com.torrotro.xlrelease.domain.events.PermissionsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseDuplicatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseOverdueEvent;
import com.torrotro.xlrelease.domain.events.ReleaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TeamUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TemplateDeletingAction;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.planner.Planner;
import com.torrotro.xlrelease.planner.PlannerReleaseItem;
import com.torrotro.xlrelease.planner.PlannerReleaseTree;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.SecuredCi;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import scala.Option;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate.cleanOnFinally;
import static com.torrotro.deployit.repository.WorkDirContext.initWorkdir;
import static com.torrotro.xlrelease.api.internal.DecoratorsCache.NO_CACHE;
import static com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator.EFFECTIVE_SECURITY;
import static com.torrotro.xlrelease.api.internal.ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES;
import static com.torrotro.xlrelease.api.internal.ReleaseServerUrlDecorator.SERVER_URL;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.ABORTED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.ACTIVE_STATUSES;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.COMPLETED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.PLANNED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.TEMPLATE;
import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCi;
import static com.torrotro.xlrelease.repository.Ids.ROOT_FOLDER_ID;
import static com.torrotro.xlrelease.repository.Ids.getName;
import static com.torrotro.xlrelease.repository.Ids.getParentId;
import static com.torrotro.xlrelease.repository.Ids.isNullId;
import static com.torrotro.xlrelease.repository.Ids.isReleaseId;
import static com.torrotro.xlrelease.repository.ReleaseSearchByParams.byParent;
import static com.torrotro.xlrelease.repository.query.ResolveOptions.MINIMAL;
import static com.torrotro.xlrelease.utils.Collectors.toMap;
import static com.torrotro.xlrelease.utils.PasswordVerificationUtils.replacePasswordIfNeeded;
import static com.torrotro.xlrelease.utils.PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava;
import static com.torrotro.xlrelease.variable.VariableHelper.withoutVariableSyntax;
import static com.torrotro.xlrelease.variable.VariablePersistenceHelper.fixUpVariableIds;
import static java.lang.String.format;
import static java.util.stream.Collectors.partitioningBy;

/**
 * Spring service whose fields are the injected collaborators and two constants. The collaborator
 * fields are assigned only in the constructor, so calls share no state held in this class beyond
 * those collaborators.
 */
@Service
public class ReleaseService {
    // Fallback duration used when the computed duration of a release is not positive
    static final Duration MIN_RELEASE_DURATION = Duration.standardHours(8);
    private static final Logger logger = LoggerFactory.getLogger(ReleaseService.class);

    private ReleaseRepository releaseRepository;
    private CiIdService ciIdService;
    private ArchivingService archivingService;
    private VariableService variableService;
    private InternalMetadataDecoratorService decoratorService;
    private XLReleaseEventBus eventBus;
    private ReleaseSearchService releaseSearchService;
    private PhaseService phaseService;
    private TeamService teamService;
    private PermissionChecker permissionChecker;
    private SecuredCis securedCis;
    private com.torrotro.xlplatform.coc.service.SCMTraceabilityService scmTraceabilityService;

    @Autowired
    public ReleaseService(ReleaseRepository releaseRepository,
                          CiIdService ciIdService,
                          ArchivingService archivingService,
                          VariableService variableService,
                          InternalMetadataDecoratorService decoratorService,
                          XLReleaseEventBus eventBus,
                          ReleaseSearchService releaseSearchService,
                          PhaseService phaseService,
                          TeamService teamService,
                          PermissionChecker permissionChecker,
                          SecuredCis securedCis,
                          com.torrotro.xlplatform.coc.service.SCMTraceabilityService scmTraceabilityService) {
        this.releaseRepository = releaseRepository;
        this.ciIdService = ciIdService;
        this.archivingService = archivingService;
        this.variableService = variableService;
        this.decoratorService = decoratorService;
        this.eventBus = eventBus;
        this.releaseSearchService = releaseSearchService;
        this.phaseService = phaseService;
        this.teamService = teamService;
        this.permissionChecker = permissionChecker;
        this.securedCis = securedCis;
        this.scmTraceabilityService = scmTraceabilityService;
    }

    /**
     * Checks only the live repository, so an archived release gives false here; isArchived answers
     * for the archive.
     */
    @Timed
    public boolean exists(String id) {
        return releaseRepository.exists(id);
    }

    /**
     * A null folder id makes the overload below place the release in the root folder.
     */
    @Timed
    public Release createWithoutTemplate(Release release) {
        return createWithoutTemplate(release, null);
    }

    @Timed
    public Release createWithoutTemplate(Release release, @Nullable String folderId) {
        // Inconsistent dates are rejected before any id is allocated or anything is stored.
        release.checkDatesValidityForRelease();
        // A null folder id means the root folder. A non-null id must be a folder id, otherwise an
        // IllegalArgumentException is thrown and nothing is created.
        String parentId = Ids.ROOT_FOLDER_ID;
        if (folderId != null) {
            if (!Ids.isFolderId(folderId)) {
                throw new IllegalArgumentException("FolderId is not a valid folder id: " + folderId);
            }
            parentId = folderId;
        }
        // The id must be assigned before the root-folder check below, because that check inspects
        // the new release id rather than folderId.
        String releaseId = ciIdService.getUniqueId(release.getType(), parentId);
        release.setId(releaseId);
        release.setStatus(PLANNED);
        // The flag status is recomputed after the status is forced to PLANNED. initReleaseCalendar
        // then gives the release its own unpublished calendar token.
        release.updateRealFlagStatus();
        this.initReleaseCalendar(release);
        logger.info("Creating empty release " + releaseId);
        // Builds variable objects for the variable references found in the release itself, taking
        // their ids from ciIdService.
        VariablePersistenceHelper.scanAndBuildNewVariables(release, release, ciIdService);
        // Only releases placed directly in the root folder get a default Release Admin team, with
        // the release permissions and the release owner as member. Releases in other folders get
        // no default team here.
        if (Ids.isInRootFolder(release.getId())) {
            addDefaultTeam(release, "Release Admin", XLReleasePermissions.getReleasePermissions(), false, true);
        }
        // The phase is added before create, so the stored release already contains it.
        addFirstBlankPhase(release);
        Release created = releaseRepository.create(release, new CreatedWithoutTemplate());
        // Teams are saved only after the release exists in the repository. saveTeams does nothing
        // when the release has no teams, for example one created in a subfolder.
        saveTeams(release);
        // The repository's returned object gets effective teams and the three standard decorators
        // before the created event is built from it, so the event carries the decorated release.
        teamService.decorateWithEffectiveTeams(created);
        decoratorService.decorate(created,
                Arrays.asList(
                        GLOBAL_AND_FOLDER_VARIABLES(),
                        EFFECTIVE_SECURITY(),
                        SERVER_URL()
                ),
                NO_CACHE());
        eventBus.publish(new ReleaseCreatedEvent(created, null));
        return created;
    }

    /**
     * With no folder id, the release is created in the template's own folder and no trigger is
     * involved.
     */
    @Timed
    public Release createFromTemplate(String templateId, Release releaseMetadata) {
        return createFromTemplate(templateId, releaseMetadata, null);
    }

    @Timed
    public Release createFromTemplate(String templateId, Release releaseMetadata, @Nullable String folderId) {
        return createFromTemplate(templateId, releaseMetadata, null, folderId);
    }

    /**
     * Unpacks the API form. No tags and no trigger id are passed, so the trigger gate in the
     * overload below always lets this call through.
     */
    @Timed
    public Release createFromTemplate(String templateId, CreateRelease createRelease) {
        String releaseTitle = createRelease.getReleaseTitle();
        Map<String, Object> variableValues = createRelease.getVariables();
        Date scheduledStartDate = createRelease.getScheduledStartDate();
        boolean autoStart = createRelease.getAutoStart();
        String folderId = createRelease.getFolderId();

        return createFromTemplate(templateId, folderId, releaseTitle, variableValues, Collections.emptyList(), autoStart, scheduledStartDate, null, createRelease.getStartedFromTaskId());
    }

    /**
     * Shared entry point for API calls and triggers. The template is loaded with MINIMAL
     * resolution only to validate it and read its trigger settings; the private overload fetches
     * it again in full. Returns null when a trigger fires but the template may not trigger more
     * releases, and in that case only a warning is logged.
     */
    public Release createFromTemplate(String templateId, String folderId, String releaseTitle,
                                      Map<String, Object> variableValues, List<String> releaseTags,
                                      boolean autoStart, @Nullable Date scheduledStartDate,
                                      @Nullable String triggerId, @Nullable String startedFromTaskId) {

        Release template = this.findById(templateId, MINIMAL());
        // Any id whose release is not a template fails here with an argument error.
        Checks.checkArgument(template.isTemplate(), format("%s is not a template", templateId));

        // A null or empty title is rejected before any cloning or id allocation happens.
        if (isNullOrEmpty(releaseTitle)) {
            throw new IllegalArgumentException(
                    String.format("a release title is required when creating a release from a template. Template ID: %s", templateId));
        }

        // From here on the id is the one held by the loaded template.
        templateId = template.getId();
        Release createdRelease = null;

        // Calls without a trigger always pass. Trigger calls pass only when
        // template.canTriggerReleases() is true.
        if (triggerId == null || template.canTriggerReleases()) {
            // Without a scheduled start date, the release is scheduled from the current local
            // time.
            Release releaseMetadata = getReleaseParams(template, releaseTitle, releaseTags, variableValues,
                    scheduledStartDate == null ? LocalDateTime.now() : new LocalDateTime(scheduledStartDate), autoStart,
                    startedFromTaskId);
            createdRelease = createFromTemplate(templateId, releaseMetadata, triggerId, folderId);
            // The running-triggered count is raised only for releases created by a trigger. The
            // template is still written back in every successful case, with a null original.
            if (triggerId != null) {
                template.incrementRunningTriggeredReleasesCount();
            }
            updateReleaseProperties(null, template);
        } else {
            // Nothing is created on this path, and the count is read only for the log message.
            int runningReleases = template.getRunningTriggeredReleasesCount();
            logger.warn("Trigger tried to create a release from template '{}' while '{}' release were already running",
                    templateId, runningReleases);
        }

        return createdRelease;
    }

    /**
     * Builds the metadata release from a clone of the template, so the loaded template stays
     * untouched. The id is nulled here; the private createFromTemplate assigns the real one later.
     */
    private Release getReleaseParams(Release originalTemplate, String releaseTitle, Collection<String> releaseTags,
            Map<String, Object> variableValues, LocalDateTime scheduledStartDate, boolean autostart,
            String startedFromTaskId) {
        Release clonedTemplate = cloneCi(originalTemplate);
        clonedTemplate.setId(null);
        clonedTemplate.setTitle(releaseTitle);
        clonedTemplate.setOriginTemplateId(originalTemplate.getId());
        // Requested tags are appended to the template's tags rather than replacing them.
        clonedTemplate.getTags().addAll(releaseTags);
        // A release started from a task records that task and also, as root release id, the
        // release the task id belongs to.
        if (startedFromTaskId != null) {
            clonedTemplate.setStartedFromTaskId(startedFromTaskId);
            clonedTemplate.setRootReleaseId(Ids.releaseIdFrom(startedFromTaskId));
        }

        // Each incoming key is passed through withoutVariableSyntax before lookup, so keys are
        // matched with or without variable syntax. Keys with no matching template variable are
        // ignored here.
        Map<String, Variable> variablesByKeys = clonedTemplate.getVariablesByKeys();
        variableValues.forEach(
                (k, v) -> Optional.ofNullable(variablesByKeys.get(withoutVariableSyntax(k)))
                        .ifPresent(variable -> variable.setUntypedValue(v)));

        clonedTemplate.setAutoStart(autostart);

        // The scheduled start becomes the given time and the due date that time plus the
        // template's duration; see setDatesFromTemplate.
        setDatesFromTemplate(clonedTemplate, originalTemplate, scheduledStartDate);

        return clonedTemplate;
    }

    private Release createFromTemplate(String templateId, Release releaseMetadata, @Nullable String triggerId,
            @Nullable String folderId) {
        // The metadata's dates are validated before any repository access or work directory setup.
        releaseMetadata.checkDatesValidityForRelease();

        // initWorkdir prepares the artifact work directory that cleanOnFinally removes when the
        // lambda ends, including when it throws.
        initWorkdir("artifact");
        return cleanOnFinally(workDir -> {
            // Get (fetch) the original template and related children tasks from repository
            Release template = releaseRepository.findById(templateId);
            // The fully loaded template gets its stored teams and its attachment files, so both
            // are carried into the clone.
            teamService.decorateWithStoredTeams(template);
            resolveAttachmentFiles(template);
            // The template's own start date is captured here, because the clone receives the
            // metadata's scheduled start date instead.
            Date templateReferenceDate = template.getScheduledStartDate();

            // Copy attributes from releaseMetadata to a clone of the template and turn it into a planned release
            Release release = copyPropertiesFromMetadataAndMakeTemplateAnActualRelease(template, releaseMetadata,
                    templateId, triggerId != null);

            // Every variable that requires a value and is shown on release start must have one
            // now. Otherwise an IllegalArgumentException stops the creation before any id is
            // allocated.
            checkRequiredOnReleaseStartVariables(release);

            String releaseId;
            // There are three cases. A non-empty id that is neither a folder nor root is rejected.
            // A real folder gets the release under it. A null, empty or root id keeps the
            // template's parent.
            if (!isNullOrEmpty(folderId) && !Ids.isFolderId(folderId) && !Ids.isRoot(folderId)) {
                throw new IllegalArgumentException("FolderId is not null and is not a valid folder id: " + folderId);
            } else if (!isNullOrEmpty(folderId) && !Ids.isRoot(folderId)) {
                // The clone still carries the template id here, so source is the template's
                // effective security. When it differs from the destination folder's, task team
                // assignments naming teams the folder does not have are cleared.
                SecuredCi source = securedCis.getEffectiveSecuredCi(release.getId());
                SecuredCi destination = securedCis.getEffectiveSecuredCi(folderId);
                if(!source.getSecurityUid().equals(destination.getSecurityUid())) {
                    release = removeMissingTeamsFromTasks(release, teamService.getEffectiveTeams(folderId));
                }
                releaseId = rewriteWithNewId(release, folderId);
            } else {
                releaseId = rewriteWithNewId(release);
            }

            // If the template has no scheduled start date, use the earliest start date of its children
            if (templateReferenceDate == null) {
                // Yields null when the release has no children or none of them has a start date;
                // in that case no shift is applied.
                templateReferenceDate = findFirstStartDate(release);
            }

            // shift release by the difference between the release input schedule date and the
            // template schedule date
            if (templateReferenceDate != null) {
                // Example: a template reference one day and one hour before the release's
                // scheduled start gives 90000 seconds, and every child moves later by that amount.
                // A scheduled start before the reference gives a negative offset that moves the
                // children earlier.
                int offsetSeconds = Seconds.secondsBetween(
                        new DateTime(templateReferenceDate),
                        new DateTime(release.getScheduledStartDate())
                ).getSeconds();
                release.moveChildren(offsetSeconds);
            }

            // Template Owner teams are dropped before the admin team is configured, so a release
            // made from a template never carries them.
            removeTemplateOwnerTeams(release);
            // Returns a clone of the admin team taken before the owner was added. After creation,
            // this clone is the previous state in TeamUpdatedEvent.
            Optional<Team> teamToBeUpdated = configureAdminTeam(release);

            release.clearComments();

            // Update real flag status of the new release
            release.updateRealFlagStatus();

            logger.info("Creating new release " + releaseId + " from template " + templateId);
            Release created = releaseRepository.create(release, new CreatedFromTemplate(templateId));
            // Published only when the admin team received the owner. It pairs the pre-change clone
            // with the created release's admin team.
            teamToBeUpdated.ifPresent(team -> eventBus.publish(TeamUpdatedEvent.apply(created, team, created.getAdminTeam())));
            // Team ids are nulled after create and before saving to the team platform, so the
            // saved teams carry no ids taken over from the template's teams.
            release.getTeams().forEach(team -> team.setId(null));
            teamService.saveTeamsToPlatform(release);

            // Unlike createWithoutTemplate, the object decorated, sent in the events and returned
            // is the local clone rather than the repository's return value.
            decoratorService.decorate(release,
                    Arrays.asList(
                            GLOBAL_AND_FOLDER_VARIABLES(),
                            EFFECTIVE_SECURITY(),
                            SERVER_URL()
                    ),
                    NO_CACHE());

            // The creation cause in the event depends on whether a trigger was involved.
            if (triggerId == null) {
                eventBus.publish(new ReleaseCreatedEvent(release, new CreatedFromTemplate(templateId)));
            } else {
                eventBus.publish(new ReleaseCreatedEvent(release, new CreatedFromTemplateByTrigger(templateId, triggerId)));
            }
            // Unlike saveTeams, this event is published even when the release ends up with no
            // teams.
            eventBus.publish(new PermissionsUpdatedEvent(release.getTeams()));
            return release;
        });
    }

    /**
     * Matching is by team name. A task whose team names no destination team gets its team set to
     * null, and tasks without a team are left alone. The same release instance is changed and
     * returned.
     */
    private Release removeMissingTeamsFromTasks(Release release, List<Team> destinationTeams) {
        release.getAllTasks().forEach(task -> {
            if(task.getTeam() != null && destinationTeams.stream().noneMatch(team -> team.getTeamName().equals(task.getTeam())))
            {
                task.setTeam(null);
            }
        });
        return release;
    }

    /**
     * Calls getPath on each attachment file and discards the result; only the call matters, so the
     * file is resolved while the work directory exists. A null attachment list or null file is
     * skipped.
     */
    private void resolveAttachmentFiles(Release release) {
        if (release.getAttachments() != null) {
            for (Attachment attachment : release.getAttachments()) {
                if (attachment.getFile() != null) { // Resolve the attachment file
                    attachment.getFile().getPath();
                }
            }

        }
    }

    /**
     * Acts only when the release has both an admin team and an owner. The owner is added to the
     * live team, and a clone taken just before is returned as the previous state; otherwise the
     * result is empty.
     */
    private Optional<Team> configureAdminTeam(Release release) {
        Team team = release.getAdminTeam();
        if (team != null && release.getOwner() != null) {
            Team teamToBeUpdated = cloneCi(team);
            team.addMember(release.getOwner());
            return Optional.of(teamToBeUpdated);
        }
        return Optional.empty();
    }

    private void removeTemplateOwnerTeams(Release release) {
        // Guava's Objects.equal is null-safe, so a team with a null name is simply kept.
        release.getTeams().removeIf(team -> Objects.equal(team.getTeamName(), "Template Owner"));
    }

    /**
     * Throws an IllegalArgumentException naming the first variable that requires a value, is shown
     * on release start and is still empty.
     */
    private void checkRequiredOnReleaseStartVariables(Release release) {

        for (Variable variable : release.getVariables()) {
            if (variable.getRequiresValue() && variable.getShowOnReleaseStart()) {
                checkArgument(!variable.isValueEmpty(), format("Variable ${%s} is not provided", variable.getKey()));
            }
        }
    }

    /**
     * Starts from the first child's date, even if it is null. While no date is held, any child's
     * date replaces it; after that, only an earlier non-null date does. Example: children dated
     * 10:00, none and 09:00 give 09:00.
     */
    private Date findFirstStartDate(Release template) {
        Date result = null;
        List<PlanItem> children = template.getChildren();
        for (PlanItem item : children) {
            Date itemStartDate = item.getScheduledStartDate();
            if (result == null || (itemStartDate != null && itemStartDate.before(result))) {
                result = itemStartDate;
            }
        }
        return result;
    }

    @Timed
    public Release createTemplate(Release templateData) {
        // A null parent leads to the root folder and the default teams in the overload below.
        return createTemplate(templateData, null);
    }

    @Timed
    public Release createTemplate(Release templateData, String parentId) {
        // Template date rules are checked here, not the release date rules used when creating
        // releases.
        templateData.checkDatesValidityForTemplate();
        Release template = templateData;
        // A null parent id places the template in the root folder.
        template.setId(ciIdService.getUniqueId(template.getType(), parentId != null ? parentId : Ids.ROOT_FOLDER_ID));
        template.setStatus(TEMPLATE);
        addFirstBlankPhase(template);
        // Default teams are added only when no parent is given. Release Admin gets view-template,
        // release and trigger permissions, without members. Template Owner gets template-only
        // permissions and the current user. A template created under an explicit parent, even the
        // root id, gets neither.
        if (parentId == null) {
            List<String> adminTeamPermissions = Lists.newArrayList(XLReleasePermissions.VIEW_TEMPLATE.getPermissionName());
            adminTeamPermissions.addAll(XLReleasePermissions.getReleasePermissions());
            adminTeamPermissions.addAll(XLReleasePermissions.getTriggerPermissions());
            addDefaultTeam(template, "Release Admin", adminTeamPermissions, false, false);
            addDefaultTeam(template, "Template Owner", XLReleasePermissions.getTemplateOnlyPermissions(), true, false);
        }
        VariablePersistenceHelper.scanAndBuildNewVariables(template, template, ciIdService);
        // Password properties are processed with no previous version to compare against.
        replacePasswordPropertiesInCiIfNeededJava(Optional.empty(), template);
        template = releaseRepository.create(template, null);
        // The created event is published before teams are saved and before decoration, which is
        // the reverse of the order in createWithoutTemplate.
        eventBus.publish(new ReleaseCreatedEvent(template, null));
        saveTeams(template);
        teamService.decorateWithEffectiveTeams(template);
        decoratorService.decorate(template,
                Arrays.asList(
                        GLOBAL_AND_FOLDER_VARIABLES(),
                        EFFECTIVE_SECURITY(),
                        SERVER_URL()
                ),
                NO_CACHE());

        return template;
    }

    @Timed
    public Release copyTemplate(String templateId, String title, String description) {
        initWorkdir("artifact");
        return cleanOnFinally(workDir -> {
            Release newTemplate = this.findById(templateId);
            // Permission is checked on the loaded template before its ids are rewritten, so the
            // check applies to the source template and not the copy.
            boolean userHasPermissionToEditTemplate = permissionChecker.hasPermission(XLReleasePermissions.EDIT_TEMPLATE, newTemplate);
            rewriteWithNewId(newTemplate);
            newTemplate.setTitle(title);
            newTemplate.setDescription(description);
            newTemplate.setRunningTriggeredReleasesCount(0);
            // Variable references are scanned after the rewrite, so any new variables get ids
            // under the copy.
            VariablePersistenceHelper.scanAndBuildNewVariables(newTemplate, newTemplate, ciIdService);

            // without edit permission on the template, passwords are cleared in the copy and the affected tasks are flagged
            if (!userHasPermissionToEditTemplate) {
                // Without edit permission on the source, password variables, the script user
                // password and password task fields are all cleared in the copy.
                clearPasswordVariables(newTemplate);
                newTemplate.setScriptUserPassword(null);
                clearPasswordFields(newTemplate);
            }
            // The current user joins every Template Owner team of the copy. Template copies keep
            // these teams, unlike releases created from a template.
            newTemplate.getTeams().stream().filter(team -> team.getTeamName().equals("Template Owner"))
                    .forEach(ownerTeam -> ownerTeam.addMember(Permissions.getAuthenticatedUserName()));
            // Team ids are nulled on the object passed to create and again on the one returned, so
            // saveTeams receives teams without ids whichever instance the repository returns.
            newTemplate.getTeams().forEach(t -> t.setId(null));
            Release savedTemplate = releaseRepository.create(newTemplate, new CreatedFromTemplate(templateId));
            savedTemplate.getTeams().forEach(team -> team.setId(null));
            saveTeams(savedTemplate);
            // Teams are read back from storage. EFFECTIVE_SECURITY is not among the decorators
            // applied to the copy.
            teamService.decorateWithStoredTeams(savedTemplate);
            decoratorService.decorate(savedTemplate,
                    Arrays.asList(
                            GLOBAL_AND_FOLDER_VARIABLES(),
                            SERVER_URL()
                    ), NO_CACHE());
            eventBus.publish(new ReleaseDuplicatedEvent(savedTemplate));
            return savedTemplate;
        });
    }

    /**
     * Works on a copy of the variable list. Each password variable must be a
     * PasswordStringVariable, since the cast fails otherwise, and its value is set to null.
     */
    private void clearPasswordVariables(Release release) {
        List<Variable> copiedVariables = new ArrayList<>(release.getVariables());
        copiedVariables.stream()
                .filter(Variable::isPassword)
                .forEach(variable -> ((PasswordStringVariable) variable).setValue(null));
    }

    /**
     * For each task, every password property with a non-null value is set to an empty string. The
     * task is then flagged ATTENTION_NEEDED with a fixed comment, so tasks with no stored password
     * stay unflagged. Custom script tasks get the same treatment for the password input properties
     * of their Python script, and the owning task is flagged.
     */
    private void clearPasswordFields(Release release) {
        Changes changes = new Changes();
        final String flagComment = "Password was cleared when this template was copied.";
        release.getAllTasks().forEach(task -> {
            task.getTaskType().getDescriptor().getPropertyDescriptors().stream()
                    .filter(PropertyDescriptor::isPassword)
                    .forEach(pd -> {
                        if (null != pd.get(task)) {
                            task.setProperty(pd.getName(), "");
                            task.setFlagStatus(FlagStatus.ATTENTION_NEEDED);
                            task.setFlagComment(flagComment);
                            changes.update(task);
                        }
                    });
            if (task instanceof CustomScriptTask) {
                PythonScript pythonScript = ((CustomScriptTask) task).getPythonScript();
                pythonScript.getInputProperties()
                        .stream()
                        .filter(PropertyDescriptor::isPassword)
                        .forEach(pd -> {
                            if (null != pd.get(pythonScript)) {
                                pythonScript.setProperty(pd.getName(), "");
                                task.setFlagStatus(FlagStatus.ATTENTION_NEEDED);
                                task.setFlagComment(flagComment);
                                changes.update(pythonScript);
                                changes.update(task);
                            }
                        });
            }
        });
    }

    /*
     * Fill a release object with values passed in metadata from the HTTP request for instance
     * and change title to actual release title, change status, etc
     */
    private Release copyPropertiesFromMetadataAndMakeTemplateAnActualRelease(Release template,
                                                                               Release releaseMetadata, String originTemplateId, boolean createdFromTrigger) {
        // Works on a clone, so the fetched template is unchanged. The clone keeps the template's
        // id and the rest of its content until the caller rewrites the id.
        Release release = cloneCi(template);
        // Set new status
        release.setStatus(PLANNED);
        // Set other attributes
        release.setDescription(releaseMetadata.getDescription());
        release.setTitle(releaseMetadata.getTitle());
        release.setScheduledStartDate(releaseMetadata.getScheduledStartDate());
        release.setDueDate(releaseMetadata.getDueDate());
        release.setPlannedDuration(releaseMetadata.getPlannedDuration());
        // With no owner in the metadata, the current authenticated user becomes the owner.
        release.setOwner(releaseMetadata.hasOwner() ? releaseMetadata.getOwner() : Permissions.getAuthenticatedUserName());
        release.setAutoStart(releaseMetadata.isAutoStart());
        release.setAbortOnFailure(releaseMetadata.isAbortOnFailure());
        release.setAllowPasswordsInAllFields(releaseMetadata.isAllowPasswordsInAllFields());
        // Attachments come from the fetched template, whose files were resolved earlier by
        // resolveAttachmentFiles.
        release.setAttachments(template.getAttachments());
        // Null metadata tags keep the template's tags, while any non-null list, even an empty one,
        // replaces them.
        if (releaseMetadata.getTags() != null) {
            release.setTags(releaseMetadata.getTags());
        }
        release.setFlagStatus(releaseMetadata.getFlagStatus());
        release.setFlagComment(releaseMetadata.getFlagComment());
        release.setOriginTemplateId(originTemplateId);
        release.setCreatedFromTrigger(createdFromTrigger);
        release.setScriptUsername(releaseMetadata.getScriptUsername());
        // replacePasswordIfNeeded receives the template's script password as the current value and
        // the metadata's as the new one.
        release.setScriptUserPassword(replacePasswordIfNeeded(release.getScriptUserPassword(), releaseMetadata.getScriptUserPassword()));
        release.setStartedFromTaskId(releaseMetadata.getStartedFromTaskId());
        release.setRootReleaseId(releaseMetadata.getRootReleaseId());

        // A fresh token is generated, so the release does not share the template's calendar link.
        initReleaseCalendar(release);

        // Metadata values are applied first. Variables referenced in the release but not yet
        // defined are then added, and finally the variable ids are fixed up relative to
        // originTemplateId.
        copyReleaseVariablesFromMetadata(release, releaseMetadata);
        release.scanAndAddNewVariables();
        fixUpVariableIds(originTemplateId, release.getVariables(), ciIdService);


        // Preserve riskProfile
        if (releaseMetadata.hasProperty("riskProfile") && release.hasProperty("riskProfile")
                && (releaseMetadata.getProperty("riskProfile") != null)) {
            release.setProperty("riskProfile", releaseMetadata.getProperty("riskProfile"));
        }

        return release;
    }

    private void copyReleaseVariablesFromMetadata(Release release, Release releaseMetadata) {
        // Overlays the metadata variables onto the release's variables by key; the lookup map is
        // built once, before any variable is added.
        final Map<String, Variable> variableMap = release.getVariablesByKeys();

        List<Variable> newVariables = new ArrayList<>();

        releaseMetadata.getVariables().forEach(metadataVariable -> {
            String variableKey = metadataVariable.getKey();
            if (variableMap.containsKey(variableKey)) {
                Variable releaseVariable = variableMap.get(variableKey);
                // A key present on both sides must have the same variable type, otherwise creation
                // fails with this formatted message.
                Checks.checkArgument(releaseVariable.getType().equals(metadataVariable.getType()),
                        "Provided variable '%s' has type '%s', but expected type is '%s'.", metadataVariable.getKey(),
                        metadataVariable.getType(), releaseVariable.getType());

                // For triggered releases, the metadata password value is taken as is. Other
                // releases go through replacePasswordIfNeeded against the template value. A null
                // result stays null, and anything else is stored through ensureEncrypted.
                if (releaseVariable.isPassword()) {
                    Object passwordValue = release.isCreatedFromTrigger() ? metadataVariable.getValue() : PasswordVerificationUtils.replacePasswordIfNeeded(releaseVariable.getValue(), metadataVariable.getValue());
                    releaseVariable.setUntypedValue(java.util.Objects.isNull(passwordValue) ? null : PasswordEncrypter.getInstance().ensureEncrypted(passwordValue.toString()));
                } else {
                    releaseVariable.setUntypedValue(metadataVariable.getValue());
                }
            } else {
                // Metadata variables with unknown keys are not dropped. They are appended after
                // the release's own variables, so the template's variables keep their order first.
                logger.warn("Variable {} not found on a template ${}. It will be added.", variableKey, release.getOriginTemplateId());
                newVariables.add(metadataVariable);
            }
        });

        List<Variable> allVariables = new ArrayList<>(release.getVariables());
        allVariables.addAll(newVariables);
        release.setVariables(allVariables);
    }

    private void initReleaseCalendar(Release newRelease) {
        // The token is the upper 64 bits of a random UUID written as a signed decimal, so it may
        // start with a minus sign.
        Long token = UUID.randomUUID().getMostSignificantBits();
        newRelease.setCalendarLinkToken(token.toString());
        newRelease.setCalendarPublished(false);
    }

    @Timed
    public Release findById(String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        return decorate(release);
    }

    @Timed
    public Release findById(String releaseId, ResolveOptions resolveOptions) {
        Release release = releaseRepository.findById(releaseId, resolveOptions);
        // Decoration runs only when the options ask for decorators; otherwise the bare repository
        // object is returned.
        if (resolveOptions.hasDecorators()) {
            return decorate(release);
        }
        return release;
    }

    @Timed
    public Release findByIdInArchive(String releaseId) {
        // Archived releases get the three decorators but no team decoration.
        Release release = archivingService.getRelease(releaseId);
        decoratorService.decorate(release, Arrays.asList(GLOBAL_AND_FOLDER_VARIABLES(), EFFECTIVE_SECURITY(), SERVER_URL()), NO_CACHE());
        return release;
    }

    @Timed
    public Release findByIdIncludingArchived(String releaseId) {
        return findByIdIncludingArchived(releaseId, ResolveOptions.EVERYTHING());
    }

    @Timed
    public Release findByIdIncludingArchived(String releaseId, ResolveOptions resolveOptions) {
        if (this.exists(releaseId)) {
            return this.findById(releaseId, resolveOptions);
        } else if (archivingService.exists(releaseId)) {
            return this.findByIdInArchive(releaseId);
        } else {
            throw new LogFriendlyNotFoundException(format("Release [%s] does not exist in the repository or archive. It may have been moved or deleted", releaseId));
        }
    }

    @Timed
    public Release findByCalendarToken(String calendarToken) {
        // Returns null when no release has the token. Only global and folder variables are
        // decorated on a match.
        Release release = releaseRepository.findByCalendarToken(calendarToken);
        if (release != null) {
            decoratorService.decorate(release,
                    Collections.singletonList(GLOBAL_AND_FOLDER_VARIABLES()),
                    NO_CACHE());
        }
        return release;
    }

    @Timed
    public boolean templateExistsWithTitle(String title) {
        // One result is enough to answer whether any template has the title. No parent filter is
        // applied, so templates in every folder count.
        Page queryPage = new Page(0, 1, 1);
        ReleaseStatus[] statuses = new ReleaseStatus[] { TEMPLATE };
        List<Release> templates = releaseRepository.search(new ReleaseSearchByParams(queryPage, null, statuses, title, null, false));
        return !templates.isEmpty();
    }

    @Timed
    public List<Release> findTemplatesByTitle(String folderId, String templateTitle, int page, int resultsPerPage, int depth) {
        // The page arguments go straight into Page, and the results are returned undecorated.
        Page queryPage = new Page(page, resultsPerPage, depth);
        ReleaseStatus[] templates = new ReleaseStatus[] { TEMPLATE };
        return releaseRepository.search(new ReleaseSearchByParams(queryPage, byParent(folderId), templates, templateTitle, null, false));
    }

    @Timed
    public List<Release> findReleasesByTitle(String folderId, String templateTitle, int page, int resultsPerPage, int depth) {
        Page queryPage = new Page(page, resultsPerPage, depth);
        // Only PLANNED releases and those in ACTIVE_STATUSES are searched; templates and finished
        // releases are excluded.
        ReleaseStatus[] activeOrPlannedReleases = EnumSet.of(PLANNED, ACTIVE_STATUSES).toArray(new ReleaseStatus[] {});
        List<Release> releases = releaseRepository.search(new ReleaseSearchByParams(queryPage, byParent(folderId), activeOrPlannedReleases, templateTitle, null, false));
        // One DecoratorsCache is shared across the whole result list, whereas the single-release
        // paths use NO_CACHE.
        decoratorService.decorate(releases,
                Arrays.asList(
                        GLOBAL_AND_FOLDER_VARIABLES(),
                        EFFECTIVE_SECURITY(),
                        SERVER_URL()
                ),
                new DecoratorsCache(new HashMap<>()));
        return releases;
    }


    @Timed
    public List<Release> findSpawnedReleases(String rootReleaseId, int maxConcurrency) {
        // Asks for at most maxConcurrency + 2 unfinished releases with the given root release id,
        // for example 5 when the limit is 3. Every status except COMPLETED and ABORTED counts as
        // unfinished.
        Page queryPage = new Page(0L, maxConcurrency + 2, 0);
        ReleaseStatus[] unfinishedReleases = EnumSet.complementOf(EnumSet.of(COMPLETED, ABORTED)).toArray(new ReleaseStatus[] {});
        return releaseRepository.search(new ReleaseSearchByParams(queryPage, null, unfinishedReleases, null, rootReleaseId, false));
    }

    @Timed
    public void importTemplate(Release template, String parentId) {
        // A null id as parent maps to the root folder.
        String realParentId = isNullId(parentId) ? ROOT_FOLDER_ID : parentId;
        // An imported id is kept only when canKeepImportedId allows it. Otherwise a new unique id
        // is allocated under realParentId and applied to the whole template.
        if (canKeepImportedId(template.getId(), realParentId)) {
            logger.debug("Kept imported template ID {} because it does not exist in the repository", template.getId());
        } else {
            final String originalId = template.getId();
            rewriteWithNewId(template, realParentId);
            logger.debug("Rewritten imported template ID {} to {} because the original ID already exists in the repository or was not in the same folder", originalId, template.getId());
        }
        VariablePersistenceHelper.scanAndBuildNewVariables(template, template, ciIdService);
        Release createdTemplate = releaseRepository.create(template, new Imported());
        // Teams are written to the team platform only for templates imported into the root folder,
        // after their ids are cleared.
        if (Ids.isRoot(realParentId)) {
            createdTemplate.getTeams().forEach(team -> team.setId(null));
            teamService.saveTeamsToPlatform(createdTemplate);
        }
        // The template is already stored when this runs; publishAndFailOnError passes a listener
        // failure on to the caller.
        eventBus.publishAndFailOnError(new ReleaseCreatedEvent(createdTemplate, new Imported()));
    }

    @VisibleForTesting
    boolean canKeepImportedId(String templateId, String parentId) {
        if (isNullId(templateId) || !isReleaseId(templateId)) {
            return false;
        } else if (!getParentId(templateId).equals(parentId)) {
            return false;
        } else {
            String name = getName(templateId);
            // The name must be free both in the repository and in the archive
            return !releaseSearchService.existsByName(name) && !archivingService.existsByName(name);
        }
    }

    @Timed
    public void importTemplate(Release template) {
        importTemplate(template, null);
    }

    @Timed
    public void deleteTemplate(String templateId) {
        // Both the id format and the stored status must show a template. TemplateDeletingAction
        // goes out through publishAndFailOnError before deletion, so a failing listener stops the
        // delete.
        checkArgument(isReleaseId(templateId), "You must provide a template id");
        Release template = releaseRepository.findById(templateId);
        checkArgument(template.isTemplate(), "You must provide a template id");
        eventBus.publishAndFailOnError(new TemplateDeletingAction(templateId));
        delete(templateId, template);
    }

    @Timed
    public void delete(String releaseId) {
        // Only releases in a final state, as isDefunct reports, can be deleted. Their incoming
        // dependencies are archived before the release itself is removed.
        checkArgument(isReleaseId(releaseId), "You must provide a release id");
        Release releaseWithStatus = releaseRepository.findById(releaseId);

        checkArgument(releaseWithStatus.isDefunct(), "Release " + releaseId + " must be in a final state if it needs to be deleted");

        logger.trace(String.format("Archiving incoming dependencies for release [%s]", releaseId));
        archivingService.archiveAllIncomingDependencies(releaseId);

        delete(releaseId, releaseWithStatus);
    }

    /**
     * Shared tail of both delete paths. The deleted event carries the release as loaded before
     * removal.
     */
    private void delete(String releaseId, Release release) {
        releaseRepository.delete(releaseId);
        eventBus.publish(new ReleaseDeletedEvent(release));
    }

    /**
     * Keeps the release in its current parent folder.
     */
    private String rewriteWithNewId(Release release) {
        return rewriteWithNewId(release, getParentId(release.getId()));
    }

    /**
     * Allocates a unique id of the release's type under the given parent, rewrites the release
     * with it through CiHelper and returns the new id.
     */
    private String rewriteWithNewId(Release release, String withParentId) {
        final String newReleaseId = ciIdService.getUniqueId(release.getType(), withParentId);
        CiHelper.rewriteWithNewId(release, newReleaseId);
        return newReleaseId;
    }

    @Timed
    public void checkNotArchived(String ciId) {
        archivingService.checkNotArchived(ciId);
    }

    @Timed
    public boolean isArchived(String releaseId) {
        return archivingService.exists(releaseId);
    }

    @Timed
    public ReleaseStatus getStatus(String releaseId) {
        return releaseRepository.getStatus(releaseId);
    }

    @Timed
    public boolean isTemplate(String releaseId) {
        return releaseRepository.isTemplate(releaseId);
    }

    @Timed
    public String getTitle(String id) {
        try {
            return releaseRepository.getTitle(id);
        } catch (NotFoundException ignored) {
            if (archivingService.exists(id)) {
                return archivingService.getReleaseTitle(id);
            } else {
                throw new LogFriendlyNotFoundException(format("Release [%s] does not exist in the repository or archive. It may have been moved or deleted", id));
            }
        }
    }

    @Timed
    public void notifyOverdueRelease(Release release) {
        // The event goes out first. The clone, taken before the flag is set, is then the original
        // for the repository update.
        eventBus.publish(new ReleaseOverdueEvent(release));
        // mark the release so that it is not notified again
        final Release original = cloneCi(release);
        release.setOverdueNotified(true);
        releaseRepository.update(original, release);
    }

    @Timed
    public void updateReleaseProperties(Release original, Release updated) {
        releaseRepository.update(original, updated);
    }

    @Timed
    public void decrementRunningTriggeredReleasesCount(Release template) {
        // The clone is taken before the decrement, so the repository receives the old count as the
        // original.
        final Release original = cloneCi(template);
        template.decrementRunningTriggeredReleasesCount();
        this.updateReleaseProperties(original, template);
    }

    @Timed
    public Release updateRelease(String releaseId, Release toUpdate) {
        Release updated = this.findById(releaseId);
        // There are three preconditions. The release must be updatable, and once it has started
        // neither its scheduled start date nor its autoStart setting may change.
        checkArgument(updated.isUpdatable(), "Can't update release '%s' because it is %s.", updated.getTitle(), updated.getStatus());
        checkArgument(isScheduledStartDateUpdatable(updated, toUpdate), "Can't update scheduled start date on a release '%s' because it has already started.", updated.getTitle());
        checkArgument(isStartAtScheduledStartDateUpdatable(updated, toUpdate), "Can't set start on scheduled start date on release '%s' because it has already started.", updated.getTitle());

        // The snapshot is taken after the checks and before any change. It serves the repository
        // diff, the owner-team handling and the update event.
        final Release original = cloneCi(updated);

        // An empty title is rejected, while a null title keeps the current one.
        if (toUpdate.getTitle() != null) {
            checkArgument(!toUpdate.getTitle().isEmpty(), "Release title is required.");
            updated.setTitle(toUpdate.getTitle());
        }

        updated.setAutoStart(toUpdate.isAutoStart());

        if (toUpdate.getDescription() != null) {
            updated.setDescription(toUpdate.getDescription());
        }

        // Dates are first reconciled by updateDatesForRelease; non-null due and start dates are
        // then also set directly.
        updated.updateDatesForRelease(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());

        if (toUpdate.getDueDate() != null) {
            updated.setDueDate(toUpdate.getDueDate());
        }

        if (toUpdate.getScheduledStartDate() != null) {
            updated.setScheduledStartDate(toUpdate.getScheduledStartDate());
        }

        // An owner, when given, must be non-empty.
        if (toUpdate.hasOwner()) {
            checkArgument(!toUpdate.getOwner().isEmpty(), "Release owner is required.");
            updated.setOwner(toUpdate.getOwner());
        }

        updated.setScriptUsername(toUpdate.getScriptUsername());
        // The stored script password is the current value and toUpdate's is the new one passed to
        // replacePasswordIfNeeded.
        updated.setScriptUserPassword(replacePasswordIfNeeded(updated.getScriptUserPassword(), toUpdate.getScriptUserPassword()));

        if (toUpdate.getTags() != null) {
            updated.setTags(toUpdate.getTags());
        }

        if (toUpdate.getFlagStatus() != null) {
            updated.setFlagStatus(toUpdate.getFlagStatus());
        }

        if (toUpdate.getFlagComment() != null) {
            updated.setFlagComment(toUpdate.getFlagComment());
        }

        // Recomputed after the flag fields above, so it reflects the new flag status.
        updated.updateRealFlagStatus();
        updated.setCalendarPublished(toUpdate.isCalendarPublished());
        updated.setAbortOnFailure(toUpdate.isAbortOnFailure());
        updated.setAllowPasswordsInAllFields(toUpdate.isAllowPasswordsInAllFields());
        updated.setAllowConcurrentReleasesFromTrigger(toUpdate.isAllowConcurrentReleasesFromTrigger());

        // reset the overdue notification when rescheduling the due date.
        if (original.getDueDate() != toUpdate.getDueDate() && original.isOverdueNotified() && !updated.isOverdue()) {
            updated.setOverdueNotified(false);
        }

        updateVariables(toUpdate, updated);

        // riskProfile is overwritten whenever the type defines it, even with a null value from
        // toUpdate.
        if (updated.hasProperty("riskProfile")) {
            updated.setProperty("riskProfile", toUpdate.getProperty("riskProfile"));
        }

        releaseRepository.update(original, updated);

        // Team changes follow the repository update and come before the update event.
        updateReleaseTeams(original, updated);

        eventBus.publish(new ReleaseUpdatedEvent(original, updated));
        return updated;
    }

    private void updateVariables(Release toUpdate, Release updated) {
        // Scans for new variable references and merges password properties of toUpdate against
        // updated. It then splits toUpdate's variables into non-password and password key-to-value
        // maps and applies them separately. Example: a text variable a and a password variable p
        // give {a=value} and {p=value}. Variable ids are fixed up last.
        updated.scanAndAddNewVariables();
        replacePasswordPropertiesInCiIfNeededJava(Optional.of(updated), toUpdate);

        Map<Boolean, Map<String, Object>> isPasswordPartitioned =
                toUpdate.getVariablesByKeys().entrySet().stream()
                        .collect(partitioningBy(e -> e.getValue().isPassword(), toMap(Map.Entry::getKey, r -> r.getValue().getValue())));

        updated.setVariableValues(isPasswordPartitioned.get(false));
        updated.setPasswordVariableValues(isPasswordPartitioned.get(true));

        fixUpVariableIds(updated.getId(), updated.getVariables(), ciIdService);
    }

    private boolean isScheduledStartDateUpdatable(Release original, Release updated) {
        // True before the release starts. After the start it is true only when the date is
        // unchanged, and two nulls count as equal.
        return !original.hasBeenStarted() || java.util.Objects.equals(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }

    private boolean isStartAtScheduledStartDateUpdatable(Release original, Release updated) {
        // The same rule as above, applied to the autoStart setting.
        return !original.hasBeenStarted() || original.isAutoStart() == updated.isAutoStart();
    }

    @Timed
    public Release updateTemplate(String templateId, Release toUpdate) {
        Release updated = this.findById(templateId);
        final Release original = cloneCi(updated);
        if (toUpdate.getTitle() != null) {
            checkArgument(!toUpdate.getTitle().isEmpty(), "Template title is required.");
            updated.setTitle(toUpdate.getTitle());
        }
        if (toUpdate.getDescription() != null) {
            updated.setDescription(toUpdate.getDescription());
        }
        updated.setTags(toUpdate.getTags());
        updated.updateDatesForTemplate(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());
        updated.setAbortOnFailure(toUpdate.isAbortOnFailure());
        updated.setAllowPasswordsInAllFields(toUpdate.isAllowPasswordsInAllFields());
        updated.setAllowConcurrentReleasesFromTrigger(toUpdate.isAllowConcurrentReleasesFromTrigger());
        updated.setScriptUsername(toUpdate.getScriptUsername());
        updated.setScriptUserPassword(replacePasswordIfNeeded(updated.getScriptUserPassword(), toUpdate.getScriptUserPassword()));

        updated.scanAndAddNewVariables();
        fixUpVariableIds(updated.getId(), updated.getVariables(), ciIdService);

        if (updated.hasProperty("riskProfile")) {
            updated.setProperty("riskProfile", toUpdate.getProperty("riskProfile"));
        }

        releaseRepository.update(original, updated);
        eventBus.publish(new ReleaseUpdatedEvent(original, updated));
        return updated;
    }

    @Timed
    public Release updateVariables(String releaseId, List<Variable> variableList) {
        Release release = this.findById(releaseId);
        // Variable changes are refused for releases that are not updatable; the variable service
        // does the actual update.
        checkArgument(release.isUpdatable(), "Can't update release '%s' because it is %s.", release.getTitle(), release.getStatus());

        return variableService.updateReleaseVariables(release, variableList);
    }

    private void addFirstBlankPhase(Release release) {
        // Null is passed for the other two arguments to phaseService.build, so the release gets a
        // phase before it is stored.
        phaseService.build(release, null, null);
    }

    public Duration getDurationOf(Release release) {
        // Priority is planned duration in seconds, then due date minus scheduled start, then a
        // planner run. Example: a planned duration of 5400 gives 90 minutes, and a due date two
        // hours after the start gives 7,200,000 ms.
        Duration duration;
        if (release.getPlannedDuration() != null) {
            duration = Duration.standardSeconds(release.getPlannedDuration().longValue());
        } else if (release.getDueDate() != null) {
            // This branch requires a scheduled start date, since getTime is called on it.
            duration = Duration.millis(release.getDueDate().getTime() - release.getScheduledStartDate().getTime());
        } else {
            // The planner works on a clone, so planning leaves the release itself unchanged.
            final Release templateRelease = cloneCi(release);
            final PlannerReleaseTree releaseTree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(templateRelease));
            Planner.makePlan(releaseTree, new DateTime(release.getScheduledStartDate()));
            duration = releaseTree.root().getDuration();
        }
        // Zero or negative results fall back to MIN_RELEASE_DURATION, 8 hours.
        if (!duration.isLongerThan(Duration.ZERO)) {
            duration = MIN_RELEASE_DURATION;
        }

        return duration;
    }

    public void setDatesFromTemplate(Release release, Release template) {
        setDatesFromTemplate(release, template, LocalDateTime.now());
    }

    /**
     * The release starts at now, and its due date is now in the JVM default time zone plus the
     * template's duration in whole minutes.
     */
    public void setDatesFromTemplate(Release release, Release template, LocalDateTime now) {
        release.setScheduledStartDate(now.toDate());

        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(timeZone);
        DateTime dateTime = now.toDateTime(dateTimeZone);
        // Minutes are truncated, so a 90-second duration adds 1 minute and a 30-second one adds
        // none.
        int minutes = getDurationOf(template).toStandardMinutes().getMinutes();
        release.setDueDate(dateTime.plusMinutes(minutes).toDate());
    }

    public Set<String> getAllTags(int limitNumber) {
        // Covers live releases only; getAllArchivedTags answers for the archive.
        return releaseRepository.getAllTags(limitNumber);
    }

    public Set<String> getAllArchivedTags(int limitNumber) {
        return archivingService.getAllTags(limitNumber);
    }

    @VisibleForTesting
    void addDefaultTeam(Release release, String teamName, List<String> permissions, boolean includeCurrentUser,
                        boolean includeOwner) {
        // Only the name "Release Admin" reuses the release's existing admin team. Any other name
        // always creates and adds a new team.
        Team team = null;
        if (teamName.equals("Release Admin")) {
            team = release.getAdminTeam();
        }
        boolean isCreation = team == null;
        if (isCreation) {
            team = Type.valueOf(Team.class).getDescriptor().newInstance(null);
            team.setTeamName(teamName);
            release.addTeam(team);
        }
        // Permissions replace whatever the team held, including on a reused admin team.
        team.setPermissions(permissions);
        if (includeCurrentUser) {
            team.addMember(Permissions.getAuthenticatedUserName());
        }
        if (includeOwner) {
            team.addMember(release.getOwner());
        }
    }

    @Timed
    public SCMTraceabilityData createSCMData(String templateId, SCMTraceabilityData scmData) {
        // A null scmData is returned as is, and nothing is stored.
        if (scmData != null) {
            Release toUpdate = findById(templateId);
            // persistOrDelete is called with an empty first option and the data. Its returned id,
            // or null when it returns none, is stored on the template's attributes and written
            // with a null original.
            Option<Integer> scmId = scmTraceabilityService.persistOrDelete(new PersistenceParams(Option.empty(), Option.apply(scmData)));
            toUpdate.get$ciAttributes().setScmTraceabilityDataId((Integer) scmId.getOrElse(null));
            releaseRepository.update(null, toUpdate);
        }
        return scmData;
    }

    private void saveTeams(Release release) {
        // A release without teams is skipped, with no team update and no PermissionsUpdatedEvent.
        if(!release.getTeams().isEmpty()) {
            teamService.updateTeams(release.getId(), release.getTeams());
            eventBus.publish(new PermissionsUpdatedEvent(release.getTeams()));
        }
    }

    private void updateReleaseTeams(Release original, Release updated) {
        // Runs only when both owners are set, they differ and the original has teams. Both objects
        // must then contain a Release Admin team, since Optional.get throws otherwise.
        if(original.getOwner() != null && updated.getOwner() != null && !original.getOwner().equals(updated.getOwner()) && !original.getTeams().isEmpty()) {
            // update Release Admin team with new owner, remove old owner
            Team releaseAdminTeam = original.getTeams().stream().filter(team -> team.getTeamName().equals("Release Admin")).findFirst().get();
            // The first occurrence of the old owner is removed, and the new owner is added if
            // absent. Example: members [u1, u2], owner u1 changed to u3, gives [u2, u3].
            List<String> members = new ArrayList<>(releaseAdminTeam.getMembers());
            int idx = members.indexOf(original.getOwner());
            if(idx >= 0) {
                members.remove(idx);
            }
            if(!members.contains(updated.getOwner())) {
                members.add(updated.getOwner());
            }
            Team team = updated.getTeams().stream().filter(t -> t.getTeamName().equals("Release Admin")).findFirst().get();
            team.setMembers(members);
            teamService.updateTeam(team.getId(), team);
            eventBus.publish(new PermissionsUpdatedEvent(updated.getTeams()));
        }
    }

    public void decorateRemovingUnnecessaryFields(Release release) {
        // Only the SCM traceability id on the attributes is cleared; the release is changed in
        // place.
        release.get$ciAttributes().setScmTraceabilityDataId(null);
    }

    private Release decorate(Release release) {
        // Stored teams come first, then the three standard decorators without a cache, on the same
        // instance that is returned.
        teamService.decorateWithStoredTeams(release);
        decoratorService.decorate(release,
                Arrays.asList(
                        GLOBAL_AND_FOLDER_VARIABLES(),
                        EFFECTIVE_SECURITY(),
                        SERVER_URL()
                ),
                NO_CACHE());
        return release;
    }

}
