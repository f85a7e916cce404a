/*
 * Builds overview views for a page of release search results, with depth deciding how much of each
 * release is included. Depth 1 or less gives plan item fields, status, flags, archived state,
 * security, owner and synthetic properties. Depth 2 adds the current phase title, the used string
 * variables of non-templates and the requested extensions. Any greater depth also adds every phase
 * with its task summaries and counters.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.Flag;
import com.torrotro.xlrelease.views.PhaseOverviewView;
import com.torrotro.xlrelease.views.ReleaseOverviewSearchView;
import com.torrotro.xlrelease.views.ReleaseOverviewView;
import com.torrotro.xlrelease.views.TaskOverviewView;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReleaseOverviewConverter extends BaseReleaseConverter implements PlanItemConverter {
    public final static Logger logger = LoggerFactory.getLogger(ReleaseOverviewConverter.class);
    private final UserViewConverter userViewConverter;
    private final ReleaseExtensionsViewConverter releaseExtensionsViewConverter;

    public ReleaseOverviewConverter(final UserViewConverter userViewConverter,
            ReleaseExtensionsViewConverter releaseExtensionsViewConverter) {
        this.userViewConverter = userViewConverter;
        this.releaseExtensionsViewConverter = releaseExtensionsViewConverter;
    }

    public ReleaseOverviewSearchView toOverviewSearchView(ReleaseSearchResult releaseSearchResult,
            List<String> properties, int depth, List<String> extensions) {
        // Release order is kept, and the page number is taken from the search result.
        List<ReleaseOverviewView> views = releaseSearchResult.getReleases().stream()
                .map(r -> toOverviewView(r, properties, extensions, depth)).collect(Collectors.toList());
        return new ReleaseOverviewSearchView(releaseSearchResult.getPage(), views);
    }

    private ReleaseOverviewView toOverviewView(Release release, List<String> properties, List<String> extensions,
            int depth) {

        ReleaseOverviewView view = new ReleaseOverviewView();
        populatePlanItemView(view, release);
        view.setStatus(release.getStatus());

        view.setReleaseFlag(Flag.toItemFlag(release));
        view.setFlag(Flag.toFlag(release));

        view.setArchived(release.isArchived());
        // Security is read from the release metadata under the effective security key and cast to
        // EffectiveSecurity.
        view.setSecurity((EffectiveSecurity) release.get$metadata().get(EffectiveSecurityDecorator.EFFECTIVE_SECURITY()));

        // The owner stays unset when the release has none.
        if (release.hasOwner()) {
            view.setOwner(userViewConverter.toUserView(release.getOwner()));
        }

        populateSyntheticProperties(release, view, properties);

        // For example, depth 2 passes this check, stops at the next one and returns without
        // phases.
        if (depth <= 1) {
            return view;
        }

        if (release.hasCurrentPhase()) {
            Phase currentPhase = release.getCurrentPhase();
            view.setCurrentPhase(currentPhase.getTitle());
        }

        // Templates get no variables map at all.
        if (!release.isTemplate()) {
            Map<String, String> usedStringVariables = VariableHelper.getUsedStringVariables(release);
            view.setVariables(usedStringVariables);
        }

        populateExtensions(release, view, extensions);
        if (depth <= 2) {
            return view;
        }

        // Phases are mapped in order; a null phase list leaves the view's phases unset.
        if (release.getPhases() != null) {
            view.setPhases(
                    (List) release.getPhases().stream().map(this::toOverviewPhase).collect(Collectors.toList()));
        }

        return view;
    }

    private PhaseOverviewView toOverviewPhase(Phase phase) {
        PhaseOverviewView view = new PhaseOverviewView();
        populatePlanItemView(view, phase);
        view.setStatus(phase.getStatus());
        view.setColor(phase.getColor());
        int taskFailureCount = 0;
        int taskFlaggedCount = 0;
        int taskDelayCount = 0;

        // The listed task overviews come from getTasks, while the counters walk getAllTasks
        // instead.
        if (phase.getTasks() != null) {
            view.setTasks(
                    phase.getTasks().stream().map(this::toOverviewTask).collect(Collectors.toList()));

            for (Task task : phase.getAllTasks()) {
                if (task.hasBeenDelayed()) {
                    taskDelayCount++;
                }
                if (task.hasBeenFlagged()) {
                    taskFlaggedCount++;
                }
                // Failures are summed only over tasks that are not groups, while delays and flags
                // count any task. For example, a group plus two plain tasks with 1 and 2 failures
                // give a failure count of 3, whatever the group reports.
                if (!task.isTaskGroup()) {
                    taskFailureCount = taskFailureCount + task.getFailuresCount();
                }
            }
            view.setTaskDelayCount(taskDelayCount);
            view.setTaskFlaggedCount(taskFlaggedCount);
            view.setTaskFailureCount(taskFailureCount);

        }
        return view;
    }

    /**
     * Task overviews hold only plan item fields and status.
     */
    private TaskOverviewView toOverviewTask(Task task) {
        TaskOverviewView view = new TaskOverviewView();
        populatePlanItemView(view, task);
        view.setStatus(task.getStatus());
        return view;
    }

    @Override
    public ReleaseExtensionsViewConverter getReleaseExtensionsViewConverter() {
        return releaseExtensionsViewConverter;
    }
}
