/*
 * Builds a task search result grouped by release. The releases come either from the filter's
 * release ids, with ids that are not stored dropped, or from a search over all active releases.
 * They are then narrowed to those the user may view, and decorated with effective security so that
 * the per-release matcher can read the user's teams from the metadata. Each release's tasks pass a
 * predicate that combines text, tags, state and assignment. Matches are counted across releases,
 * and the view is cut at the limit, with the more flag set when tasks were left out.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.api.internal.DecoratorsCache;
import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.TaskSearchView;
import com.torrotro.xlrelease.views.TasksFilters;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;

/**
 * Finds the tasks of the releases the user may see, by release: the given releases or else the
 * active ones, filtered by text, tags, state and assignment, at most as many tasks as the limit.
 */
@Service
public class DefaultTaskSearchService implements TaskSearchService {

    private final ReleaseRepository releaseRepository;
    private final PermissionChecker permissionChecker;
    private final InternalMetadataDecoratorService decoratorService;
    private final TasksViewConverter tasksViewConverter;
    private final TaskAccessService taskAccessService;

    @Autowired
    public DefaultTaskSearchService(ReleaseRepository releaseRepository, PermissionChecker permissionChecker, InternalMetadataDecoratorService decoratorService,
                                    TasksViewConverter tasksViewConverter, TaskAccessService taskAccessService) {
        this.releaseRepository = releaseRepository;
        this.permissionChecker = permissionChecker;
        this.decoratorService = decoratorService;
        this.tasksViewConverter = tasksViewConverter;
        this.taskAccessService = taskAccessService;
    }

    @Override
    public TaskSearchView getTasksByRelease(TasksFilters filters, Integer page) {
        // The page argument acts as the task limit: null, zero or a negative value gives
        // DEFAULT_TASK_LIMIT, and 25 gives at most 25 tasks in total.
        int limit = page == null || page <= 0 ? DEFAULT_TASK_LIMIT : page;
        // Ids are checked with exists before findById, and the active search asks for one page of
        // Integer.MAX_VALUE results; both branches then keep only releases the user has
        // VIEW_RELEASE on.
        List<Release> releases = (filters.getReleaseIds().isEmpty()
                ? releaseRepository.search(new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, Page.DEFAULT_DEPTH()), null, ReleaseStatus.ACTIVE_STATUSES, null, null, false))
                : filters.getReleaseIds().stream().filter(releaseRepository::exists).map(releaseRepository::findById).collect(Collectors.toList()))
                .stream().filter(release -> permissionChecker.hasPermission(VIEW_RELEASE, release)).collect(Collectors.toList());
        // This must run before the loop because matcher reads the EFFECTIVE_SECURITY entry it
        // adds; without it the team set is empty and the my-teams filter matches nothing.
        decoratorService.decorate(releases, Collections.singletonList(EffectiveSecurityDecorator.EFFECTIVE_SECURITY()), new DecoratorsCache(new HashMap<>()));
        // Fetched once, then passed to every task conversion.
        List<Type> allowedTypes = taskAccessService.getAllowedTaskTypesForAuthenticatedUser();

        TaskSearchView view = new TaskSearchView();
        int found = 0;
        for (Release release : releases) {
            Predicate<Task> matches = matcher(filters, release);
            List<Task> tasks = release.getAllTasks().stream().filter(matches).collect(Collectors.toList());
            if (tasks.isEmpty()) {
                continue;
            }
            // With a limit of 10, 7 tasks found so far and 5 matches here, 7 + 5 > 10, so the
            // first 3 are kept, more is set, found becomes 10, and the loop ends after this
            // release is added.
            if (found + tasks.size() > limit) {
                tasks = tasks.subList(0, limit - found);
                view.setMore(true);
            }
            found += tasks.size();
            // When found already equals the limit, the next release with matches is cut to an
            // empty list; more is then set, but the release is not added.
            if (!tasks.isEmpty()) {
                TaskSearchView.ReleaseTasks releaseTasks = new TaskSearchView.ReleaseTasks();
                releaseTasks.setId(release.getId());
                releaseTasks.setType(release.getType().toString());
                releaseTasks.setTitle(release.getTitle());
                releaseTasks.setTasks(tasks.stream().map(task -> tasksViewConverter.toFullView(task, allowedTypes)).collect(Collectors.toList()));
                view.getReleases().add(releaseTasks);
            }
            // Stops once the limit has cut tasks, so later releases are not scanned.
            if (view.isMore()) {
                break;
            }
        }
        return view;
    }

    /**
     * Built for each release because the team set comes from that release's security metadata; the
     * user name and the trimmed, lower-cased text are computed once per release, not once per
     * task.
     */
    private static Predicate<Task> matcher(TasksFilters filters, Release release) {
        String user = Permissions.getAuthenticatedUserName();
        EffectiveSecurity security = (EffectiveSecurity) release.get$metadata().get(EffectiveSecurityDecorator.EFFECTIVE_SECURITY());
        Set<String> myTeams = security == null ? Collections.emptySet() : security.getTeams();
        String text = filters.getFilter() == null ? "" : filters.getFilter().trim().toLowerCase(Locale.ROOT);

        // States and assignments are each combined with OR, and an empty list lets every task
        // through (see anyOf); the text, the tags and these two groups are combined with AND.
        List<Predicate<Task>> states = new ArrayList<>();
        if (filters.isActive()) {
            states.add(Task::isActive);
        }
        if (filters.isPlanned()) {
            states.add(Task::isPlanned);
        }
        if (filters.isCompleted()) {
            states.add(Task::isDone);
        }
        List<Predicate<Task>> assignments = new ArrayList<>();
        if (filters.isAssignedToMe()) {
            // The owner is compared without case; with no authenticated user this never matches.
            assignments.add(task -> user != null && user.equalsIgnoreCase(task.getOwner()));
        }
        if (filters.isAssignedToMyTeams()) {
            assignments.add(task -> task.hasTeam() && myTeams.contains(task.getTeam()));
        }
        if (filters.isAssignedToOthers()) {
            // With no authenticated user, equalsIgnoreCase(null) is false, so every task with an
            // owner counts as assigned to others.
            assignments.add(task -> task.hasOwner() && !task.getOwner().equalsIgnoreCase(user));
        }
        if (filters.isNotAssigned()) {
            // Unassigned means the task has neither an owner nor a team.
            assignments.add(task -> !task.hasOwner() && !task.hasTeam());
        }
        // The text matches as a case-insensitive substring of the title, using Locale.ROOT; the
        // task must carry every filter tag. A task with a null title or null tags fails whenever
        // that filter is set.
        return task -> (text.isEmpty() || task.getTitle() != null && task.getTitle().toLowerCase(Locale.ROOT).contains(text))
                && (filters.getTags().isEmpty() || task.getTags() != null && task.getTags().containsAll(filters.getTags()))
                && anyOf(states, task) && anyOf(assignments, task);
    }

    /** No condition means no filter. */
    private static boolean anyOf(List<Predicate<Task>> conditions, Task task) {
        return conditions.isEmpty() || conditions.stream().anyMatch(condition -> condition.test(task));
    }
}
