/*
 * Builds the view objects returned for releases from domain Release objects, at a level of detail
 * chosen by a depth argument. toFullView copies scalar fields and resolves the owner, the script
 * user and related titles through injected helpers. A depth above 1 adds the current phase, the
 * current task, variables and extensions, and a depth above 2 adds full phase and attachment
 * views. toSearchView maps every release of a search result through toFullView, while overview
 * search views are delegated to a ReleaseOverviewConverter. That converter is built in the
 * constructor from the same user and extension converters.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.service.ReleaseTitleResolver;
import com.torrotro.xlrelease.views.AttachmentView;
import com.torrotro.xlrelease.views.Flag;
import com.torrotro.xlrelease.views.ReleaseFullView;
import com.torrotro.xlrelease.views.ReleaseOverviewSearchView;
import com.torrotro.xlrelease.views.ReleaseSearchView;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReleaseViewConverter extends BaseReleaseConverter implements PlanItemConverter {

    public static final Logger logger = LoggerFactory.getLogger(ReleaseViewConverter.class);

    private UserViewConverter userViewConverter;
    private TasksViewConverter tasksViewConverter;
    private PhaseViewConverter phaseViewConverter;
    private ReleaseTitleResolver releaseTitleResolver;
    private ReleaseExtensionsViewConverter releaseExtensionsViewConverter;
    private ReleaseOverviewConverter releaseOverviewConverter;

    @Autowired
    public ReleaseViewConverter(UserViewConverter userViewConverter,
                                TasksViewConverter tasksViewConverter,
                                PhaseViewConverter phaseViewConverter,
                                ReleaseTitleResolver releaseTitleResolver,
                                ReleaseExtensionsViewConverter releaseExtensionsViewConverter) {
        this.userViewConverter = userViewConverter;
        this.tasksViewConverter = tasksViewConverter;
        this.phaseViewConverter = phaseViewConverter;
        this.releaseTitleResolver = releaseTitleResolver;
        this.releaseExtensionsViewConverter = releaseExtensionsViewConverter;
        // The overview converter is created here rather than injected, and it is handed the same
        // user and extensions converter instances this class uses.
        this.releaseOverviewConverter = new ReleaseOverviewConverter(userViewConverter, releaseExtensionsViewConverter);
    }

    public ReleaseOverviewSearchView toOverviewSearchView(ReleaseSearchResult releaseSearchResult, List<String> properties, int depth, List<String> extensions) {
        return releaseOverviewConverter.toOverviewSearchView(releaseSearchResult, properties, depth, extensions);
    }

    /**
     * Depth works as levels: 1 or less gives top-level fields and synthetic properties only. 2
     * also gives the current phase and task, variables for non-templates, and extensions. 3 or
     * more also gives phases and attachments. For example, depth 2 fills currentTask but leaves
     * phases unset.
     */
    public ReleaseFullView toFullView(Release release, List<Type> allowedTaskTypesForAuthenticatedUser, List<String> properties, List<String> extensions, int depth) {
        ReleaseFullView view = new ReleaseFullView();
        populatePlanItemView(view, release);
        view.setStatus(release.getStatus());
        view.setReleaseFlag(Flag.toItemFlag(release));
        view.setFlag(Flag.toFlag(release));
        // The effective security is read from the release metadata under the decorator's key and
        // cast, so the view receives whatever object is stored there.
        view.setSecurity((EffectiveSecurity) release.get$metadata().get(EffectiveSecurityDecorator.EFFECTIVE_SECURITY()));
        view.setArchived(release.isArchived());
        view.setTutorial(release.isTutorial());
        view.setTags(release.getTags());
        view.setCalendarLinkToken(release.getCalendarLinkToken());
        view.setCalendarPublished(release.isCalendarPublished());
        view.setAbortOnFailure(release.isAbortOnFailure());
        view.setAllowPasswordsInAllFields(release.isAllowPasswordsInAllFields());
        view.setAllowConcurrentReleasesFromTrigger(release.isAllowConcurrentReleasesFromTrigger());

        // The owner and the script user are converted only when present; otherwise those view
        // fields stay unset.
        if (release.hasOwner()) {
            view.setOwner(userViewConverter.toUserView(release.getOwner()));
        }

        if (release.hasScriptUsername()) {
            view.setScriptUsername(userViewConverter.toUserView(release.getScriptUsername()));
        }

        view.setScriptUserPassword(release.getScriptUserPassword());
        view.setStartedFromTaskId(release.getStartedFromTaskId());
        // The started-from id is a task id, so the title comes from the child-based lookup, while
        // the origin template id is resolved as a release id.
        view.setStartedFromTaskReleaseTitle(releaseTitleResolver.getReleaseTitleFromChild(release.getStartedFromTaskId()));
        view.setOriginTemplateId(release.getOriginTemplateId());
        view.setOriginTemplateTitle(releaseTitleResolver.getReleaseTitle(release.getOriginTemplateId()));
        view.setAutoStart(release.isAutoStart());
        view.setAbortComment(release.getAbortComment());

        Integer scmTraceabilityId = release.get$ciAttributes().getScmTraceabilityDataId();
        // Both null and 0 count as absent and leave the view field unset; any other id is copied.
        if (scmTraceabilityId != null && scmTraceabilityId != 0) view.set$scmTraceabilityDataId(scmTraceabilityId);

        // Synthetic properties are filled before the first depth check, so they appear at every
        // depth.
        populateSyntheticProperties(release, view, properties);

        if (depth <= 1)
            return view;

        if (release.hasCurrentPhase()) {
            Phase currentPhase = release.getCurrentPhase();
            view.setCurrentPhase(currentPhase.getTitle());
            // The current task is set both as a single full view and as the flattened list of its
            // active leaf tasks, which for a plain task holds just that task.
            if (currentPhase.hasCurrentTask()) {
                Task currentTask = currentPhase.getCurrentTask();
                view.setCurrentTask(tasksViewConverter.toFullView(currentTask, allowedTaskTypesForAuthenticatedUser));
                view.setCurrentSimpleTasks(flattenCurrentTask(currentTask, tasksViewConverter, allowedTaskTypesForAuthenticatedUser));
            }
        }
        // Templates get no variable values; only real releases expose them.
        if (!release.isTemplate()) {
            view.setVariables(release.getAllStringVariableValues());
        }

        populateExtensions(release, view, extensions);

        if (depth <= 2)
            return view;

        // Null phase or attachment lists leave the view fields unset instead of producing empty
        // lists. Each phase is converted with the same allowed task types.
        if (release.getPhases() != null)
            view.setPhases(release.getPhases().stream().map(phase -> phaseViewConverter.toFullView(phase, allowedTaskTypesForAuthenticatedUser)).collect(Collectors.toList()));
        if (release.getReleaseAttachments() != null)
            view.setAttachments(release.getReleaseAttachments().stream().map(AttachmentView::new).collect(Collectors.toList()));
        return view;


    }

    public ReleaseSearchView toSearchView(ReleaseSearchResult releaseSearchResult, List<Type> allowedTaskTypesForAuthenticatedUser, List<String> properties, int depth, List<String> extensions) {
        // Every release in the page is converted with the same depth, properties and extensions,
        // and the page is carried over unchanged.
        List<ReleaseFullView> views = releaseSearchResult.getReleases().stream().map(r -> toFullView(r, allowedTaskTypesForAuthenticatedUser, properties, extensions, depth)).collect(Collectors.toList());
        return new ReleaseSearchView(releaseSearchResult.getPage(), views);
    }

    @VisibleForTesting
    List<TaskFullView> flattenCurrentTask(Task currentTask, TasksViewConverter tasksViewConverter, List<Type> allowedTaskTypesForAuthenticatedUser) {
        List<TaskFullView> currentTasks = Lists.newArrayList();
        if (currentTask.isTaskGroup()) {
            collectCurrentSubTasks("", (TaskGroup) currentTask, currentTasks, tasksViewConverter, allowedTaskTypesForAuthenticatedUser);
        } else {
            currentTasks.add(tasksViewConverter.toFullView(currentTask, allowedTaskTypesForAuthenticatedUser));
        }
        return currentTasks;
    }

    private void collectCurrentSubTasks(String parentPrefix, TaskGroup group, List<TaskFullView> target, TasksViewConverter tasksViewConverter, List<Type> allowedTaskTypesForAuthenticatedUser) {
        // The prefix accumulates the group path. For a group "Deploy" holding group "DB" holding
        // task "Migrate": the top call makes "Deploy / ", the nested call makes "Deploy / DB / ",
        // and the leaf title becomes "Deploy / DB / Migrate".
        String prefix = group.getTitle() + " / ";
        if (!parentPrefix.isEmpty()) {
            prefix = parentPrefix + prefix;
        }
        for (Task subTask : group.getTasks()) {
            // Nested groups are always recursed into whatever their own state; only leaf tasks are
            // filtered by isActive.
            if (subTask.isTaskGroup()) {
                collectCurrentSubTasks(prefix, (TaskGroup) subTask, target, tasksViewConverter, allowedTaskTypesForAuthenticatedUser);
            } else if (subTask.isActive()) {
                TaskFullView view = tasksViewConverter.toFullView(subTask, allowedTaskTypesForAuthenticatedUser);
                // The prefix is applied to the converted view's title, not to the domain task.
                view.setTitle(prefix + view.getTitle());
                target.add(view);
            }
        }
    }

    /**
     * Satisfies PlanItemConverter by returning the injected extensions converter.
     */
    @Override
    public ReleaseExtensionsViewConverter getReleaseExtensionsViewConverter() {
        return releaseExtensionsViewConverter;
    }
}
