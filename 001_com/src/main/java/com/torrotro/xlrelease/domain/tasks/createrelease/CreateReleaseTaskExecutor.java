/*
 * Runs a create-release task off the calling thread: execute hands startTask to the scheduler and
 * returns. startTask validates the task's properties, checks permissions as the script user and
 * refuses reuse of the calling release's own origin template. It then creates the release,
 * enforcing the root release's concurrency limit, and writes the new id into the calling release's
 * mapped variable. If asked, it starts the new release, then stores the id on the task and
 * completes it. Every outcome is reported through the release actor service's asynchronous fail or
 * done calls; any exception becomes the failure reason.
 */
package com.torrotro.xlrelease.domain.tasks.createrelease;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.FailureReasons;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.CreatedFromCreateReleaseTask;
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseStartedFromCreateReleaseTaskEvent;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.script.EncryptionHelper;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * TaskExecutor for {@link CreateReleaseTask}.
 * <p>
 * Creates a release from the configured template, optionally starts it, and stores the identifier of the
 * created release in the task and in the mapped variable of the calling release.
 * </p>
 *
 * @see CreateReleaseTask
 */

@Component
public class CreateReleaseTaskExecutor implements TaskExecutor<CreateReleaseTask> {

    private static final Logger logger = LoggerFactory.getLogger(CreateReleaseTaskExecutor.class);

    /**
     * Runs startTask asynchronously, so execute returns before the release exists.
     */
    private Scheduler scheduler;
    private ReleaseActorService releaseActorService;
    private ReleaseService releaseService;
    private CiIdService ciIdService;
    private PermissionChecker permissionChecker;
    private AuthenticationService authenticationService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public CreateReleaseTaskExecutor(Scheduler scheduler, ReleaseActorService releaseActorService, ReleaseService releaseService, CiIdService ciIdService, PermissionChecker permissionChecker, AuthenticationService authenticationService, XLReleaseEventBus eventBus) {
        this.scheduler = scheduler;
        this.releaseActorService = releaseActorService;
        this.releaseService = releaseService;
        this.ciIdService = ciIdService;
        this.permissionChecker = permissionChecker;
        this.authenticationService = authenticationService;
        this.eventBus = eventBus;
    }

    @Override
    public Class<CreateReleaseTask> getTaskClass() {
        return CreateReleaseTask.class;
    }

    @Override
    public void execute(final CreateReleaseTask task, final SensitiveValueScrubber scrubber) {
        // The result is reported later by failTask or completeTask, not returned here.
        scheduler.execute(() -> startTask(task));
    }

    /**
     * Validation and permission checks come before createRelease, so invalid input never leaves a
     * created release behind.
     */
    protected void startTask(CreateReleaseTask task) {
        try {
            validateRequiredProperties(task);

            // The two-argument form checks only template and folder rights; no extra permission is
            // tested on the template id.
            checkPermissions(task, task.getTemplateId());

            validateCreateReleaseRecursion(task);

            Release subRelease = createRelease(task);
            // The variable is written before any start attempt, so it holds the new id even if
            // starting fails.
            saveCreatedReleaseIdIntoVariable(task, subRelease);

            if (task.getStartRelease()) {
                // START_RELEASE can only be checked once the new release exists, because it is
                // tested against that release's id.
                checkPermissions(task, subRelease.getId(), XLReleasePermissions.START_RELEASE);
                boolean hasBeenStarted = startRelease(task, subRelease);
                if (!hasBeenStarted) {
                    // Returning here skips saveCreatedReleaseIdIntoTask and completeTask; the
                    // created release remains, and the task fails.
                    failTask(task, String.format("Release '%s' could not be started", subRelease.getTitle()));
                    return;
                }
            }

            saveCreatedReleaseIdIntoTask(task, subRelease);

            completeTask(task);
        } catch (Exception ex) {
            logger.error(String.format("Exception occurred while creating a release. Reason: %s.", ex.getMessage()), ex);
            failTask(task, ex.getMessage());
        }
    }

    private void validateCreateReleaseRecursion(CreateReleaseTask task) {
        // Skipped when the template id is not taken from a variable or the current release has no
        // origin template, since only a variable can lead back to the same template.
        if (StringUtils.isEmpty(task.getTemplateIdVariable()) || StringUtils.isEmpty(task.getRelease().getOriginTemplateId())) {
            // Stop validation. The current release is not created from a template or releaseTask.templateId property is not a variable
            return;
        }

        // Compares the loaded releases rather than the raw ids; an origin template that no longer
        // exists cannot be the template to use.
        Preconditions.checkArgument(!releaseService.exists(task.getRelease().getOriginTemplateId())
                || !releaseService.findById(task.getRelease().getOriginTemplateId()).equals(releaseService.findById(task.getTemplateId())),
                "The template that will be used to create a new release must be different from the template used to create the current release.");
    }

    private void validateRequiredProperties(CreateReleaseTask task) {
        // checkArgument throws IllegalArgumentException with the given message, which startTask
        // turns into the task's failure reason.
        Preconditions.checkArgument(!StringUtils.isEmpty(task.getNewReleaseTitle()), "Title of the release to be created cannot be empty.");
        // When a template variable is set, an empty template id means the variable resolved to
        // nothing, so the message names that variable.
        Preconditions.checkArgument(!StringUtils.isEmpty(task.getTemplateId()), !StringUtils.isEmpty(task.getTemplateIdVariable())
                ? "Template that will be used to create a release couldn't be derived from variable " + task.getTemplateIdVariable()
                : "Template that will be used to create a release must be specified.");
        // Fails when no release is found for the template id.
        Preconditions.checkArgument(releaseService.exists(task.getTemplateId()), "Template provided in variable " + task.getTemplateIdVariable() + " must be a valid template id.");
    }


    private void checkPermissions(CreateReleaseTask task, String releaseId) {
        // A null permission limits the check to template and folder rights.
        checkPermissions(task, releaseId, null);
    }

    private void checkPermissions(CreateReleaseTask task, String releaseId, Permission requiredPermission) {
        try {
            // Checks run under the task's script user; the finally block logs that user out even
            // when a check throws.
            authenticationService.loginScriptUser(task);

            // the script user must be allowed to create a release from the template
            if (Strings.isBlank(task.getFolderId())) {
                // Without a folder, creating from the template is enough; with a folder, the user
                // must view the template and create in that folder.
                permissionChecker.checkIsAllowedToCreateReleaseFromTemplate(task.getTemplateId());
            } else {
                permissionChecker.checkIsAllowedToViewTemplate(task.getTemplateId());
                permissionChecker.checkIsAllowedToCreateReleaseInFolder(task.getFolderId());
            }

            if (requiredPermission != null) {
                // Checked against the given release id, which is the new release when starting it.
                permissionChecker.check(requiredPermission, releaseId);
            }
        } finally {
            authenticationService.logoutScriptUser();
        }
    }

    private Release createRelease(CreateReleaseTask task) {
        // The template is loaded once and used for the new release's metadata and for the template
        // id in the created event.
        Release subReleaseTemplate = releaseService.findById(task.getTemplateId());
        Release releaseMetadata = getSubReleaseParamsFromTask(task, subReleaseTemplate);
        // A nested release reuses its root; a top-level release is its own root. Example: A
        // creates B with root A, so when B creates C, C also gets root A.
        String rootReleaseId = Optional.ofNullable(task.getRelease().getRootReleaseId()).orElse(task.getRelease().getId());

        try {
            Release rootRelease = releaseService.findByIdIncludingArchived(rootReleaseId);
            throwIfMaxConcurrencyReached(rootRelease);
        } catch (NotFoundException ex) {
            // A root that cannot be found only skips the limit check; creation still goes ahead.
            logger.debug(String.format("Root release not found. Missing release max concurrency check. Reason: %s.", ex.getMessage()), ex);
        }

        // Storing the root on the new release lets releases it creates resolve the same root in
        // the step above.
        releaseMetadata.setRootReleaseId(rootReleaseId);

        //decrypt encrypted fields
        EncryptionHelper.decrypt(releaseMetadata);

        // The folder id is passed as is and may be blank.
        Release subRelease = releaseService.createFromTemplate(task.getTemplateId(), releaseMetadata, task.getFolderId());

        // The comment embeds a markdown link built by getReleaseLink.
        releaseActorService.addCommentToTask(task.getId(), String.format("Created release %s.", getReleaseLink(subRelease)));
        eventBus.publish(new ReleaseCreatedEvent(subRelease, new CreatedFromCreateReleaseTask(task, subReleaseTemplate.getId())));

        return subRelease;
    }

    private boolean startRelease(CreateReleaseTask task, Release subRelease) {
        // Started as User.SYSTEM; success is judged from the returned status, not from an
        // exception.
        Release startedRelease = releaseActorService.startRelease(subRelease.getId(), User.SYSTEM);

        // A false result makes startTask fail the task.
        boolean hasBeenStarted = startedRelease.getStatus().hasBeenStarted();
        if (hasBeenStarted) {
            releaseActorService.addCommentToTask(task.getId(), String.format("Started release %s.", getReleaseLink(startedRelease)));
            eventBus.publish(new ReleaseStartedFromCreateReleaseTaskEvent(task, subRelease));
        }

        return hasBeenStarted;
    }

    private void throwIfMaxConcurrencyReached(Release rootRelease) {
        int maxConcurrency = rootRelease.getMaxConcurrentReleases();
        List<Release> spawnedReleases = releaseService.findSpawnedReleases(rootRelease.getId(), maxConcurrency);
        // The root release counts as running unless defunct. Example: limit 3 with 2 spawned gives
        // 3 for an active root, which throws, or 2 for a defunct root, which passes.
        int currentlyRunning = spawnedReleases.size() + (rootRelease.isDefunct() ? 0 : 1);

        logger.debug("maxConcurrency: {}, currently running releases ({}): {}", maxConcurrency, currentlyRunning, spawnedReleases);
        // Uses >= because the release about to be created would go past the limit.
        if (currentlyRunning >= maxConcurrency) {
            throw new IllegalStateException(String.format("Exceeded maximum number of concurrent releases created from %s. Current maximum is %s. This value can be configured in deployit-defaults.properties: xlrelease.Release.maxConcurrentReleases", rootRelease.getTitle(), maxConcurrency));
        }
    }

    private Release getSubReleaseParamsFromTask(CreateReleaseTask task, Release subReleaseTemplate) {
        Map<String, Variable> templateVariables = VariableHelper.indexByKey(subReleaseTemplate.getVariables());
        // Keeps only task values whose key exists in the template and is shown on release start;
        // all other task values are dropped.
        List<Variable> variablesShownOnReleaseStart = task.getTemplateVariables().stream()
                .filter(variable -> templateVariables.containsKey(variable.getKey())
                        && templateVariables.get(variable.getKey()).getShowOnReleaseStart())
                .collect(Collectors.toList());

        // Builds the new release's variables from the template's list, passing the filtered task
        // values.
        List<Variable> variables = VariableHelper.fillVariableValues(subReleaseTemplate.getVariables(), variablesShownOnReleaseStart);

        Release release = ReleaseBuilder.newRelease().
                withVariables(variables).
                withOriginTemplateId(task.getTemplateId()).
                withTitle(task.getNewReleaseTitle()).
                withOwner(task.getRelease().getScriptUsername()).
                withScriptUsername(task.getRelease().getScriptUsername()).
                withScriptUserPassword(task.getRelease().getScriptUserPassword()).
                withTags(new ArrayList<>(task.getReleaseTags())).
                build();

        // The risk profile is copied from the task as it stands.
        release.setProperty("riskProfile", task.getProperty("riskProfile"));

        // Dates, abort-on-failure and the password setting come from the template;
        // startedFromTaskId links the release back to this task.
        releaseService.setDatesFromTemplate(release, subReleaseTemplate);
        release.setStartedFromTaskId(task.getId());
        release.setAbortOnFailure(subReleaseTemplate.isAbortOnFailure());
        release.setAllowPasswordsInAllFields(subReleaseTemplate.isAllowPasswordsInAllFields());

        // Assigns variable ids under the new release's id through the id service.
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), this.ciIdService);
        return release;
    }

    private void saveCreatedReleaseIdIntoVariable(CreateReleaseTask task, Release subRelease) {
        String variableName = "";

        // A createdReleaseId field that holds only a variable reference names the target variable.
        if (VariableHelper.containsOnlyVariable(task.getCreatedReleaseId())) {
            variableName = task.getCreatedReleaseId();
        }

        // An explicit createdReleaseId mapping overrides the variable named in the field.
        if (task.getVariableMapping().containsKey("createdReleaseId")) {
            variableName = task.getVariableMapping().get("createdReleaseId");
        }

        final String createdReleaseId = subRelease.getId();

        Map<String, Variable> variablesByKeys = task.getRelease().getVariablesByKeys();
        // Strips the variable syntax to get the key used in the calling release's variable map.
        final String variableKey = VariableHelper.withoutVariableSyntax(variableName);

        // If the calling release has no such variable, nothing is written.
        if (variablesByKeys.containsKey(variableKey)) {
            Variable variable = variablesByKeys.get(variableKey);
            variable.setUntypedValue(createdReleaseId);
            releaseActorService.updateVariable(variable.getId(), variable);
        }
    }

    private void saveCreatedReleaseIdIntoTask(CreateReleaseTask task, Release subRelease) {
        if (task.getVariableMapping().containsKey("createdReleaseId")) {
            // Drops the mapping so the plain new id set below is stored on the task.
            task.getVariableMapping().remove("createdReleaseId");
        }
        task.setCreatedReleaseId(subRelease.getId());

        // Persists the task through the actor service with the UPDATE_RELEASE_TASK directive.
        releaseActorService.updateTask(task.getId(), task, Collections.singleton(TaskUpdateDirective.UPDATE_RELEASE_TASK), true);
    }

    private String getReleaseLink(Release release) {
        // Example: a release titled Deploy gives "[Deploy](#/releases/<view id>)", with the id
        // turned into its view form by IdType.DOMAIN.
        return String.format("[%s](#/releases/%s)", release.getTitle(), IdType.DOMAIN.convertToViewId(release.getId()));
    }

    private void failTask(CreateReleaseTask task, final String message) {
        // Fails asynchronously as User.SYSTEM, with the message wrapped in the create-release
        // failure reason.
        releaseActorService.failTaskAsync(task.getId(), FailureReasons.CREATE_RELEASE_TASK_FAILED.format(message), User.SYSTEM);
    }

    private void completeTask(CreateReleaseTask task) {
        // Completes asynchronously as User.SYSTEM.
        releaseActorService.markTaskAsDoneAsync(TaskStatus.COMPLETED, task.getId(), null, User.SYSTEM);
    }
}
