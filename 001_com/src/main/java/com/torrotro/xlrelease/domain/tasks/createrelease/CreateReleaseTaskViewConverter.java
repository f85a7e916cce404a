/*
 * Converts create-release tasks to and from their full view. toFullView adds the task's own fields
 * on top of the base view, plus the created release's title once the task is done and the risk
 * profile id if the type has that property. fromView builds a task from the view, resolving a
 * template id given as a variable and turning a risk profile id into a type-checked configuration.
 */
package com.torrotro.xlrelease.domain.tasks.createrelease;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class CreateReleaseTaskViewConverter extends BaseTaskViewConverter<CreateReleaseTask> {

	private final ConfigurationRepository configurationRepository;
	private final ReleaseSearchService releaseSearchService;

	@Autowired
	public CreateReleaseTaskViewConverter(ConfigurationRepository configurationRepository, ReleaseSearchService releaseSearchService) {
		this.configurationRepository = configurationRepository;
		this.releaseSearchService = releaseSearchService;
	}

	@Override
	public TaskFullView toFullView(CreateReleaseTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
		TaskFullView v = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
		v.setNewReleaseTitle(task.getNewReleaseTitle());
		v.setTemplateId(task.getTemplateId());
		v.setFolderId(task.getFolderId());
		v.setVariables(task.getTemplateVariables());
		v.setCreatedReleaseId(task.getCreatedReleaseId());
        // The title is looked up only for a done task with a created id; getTitle returns a Scala
        // Option, so the title is set only when found.
        if (StringUtils.hasText(task.getCreatedReleaseId()) && task.isDone()) {
            releaseSearchService.getTitle(task.getCreatedReleaseId()).foreach(title -> {
                v.setCreatedReleaseTitle(title);
                // Returns null only to satisfy the return type of the Scala function passed to
                // foreach.
                return null;
            });
        }
		v.setStartRelease(task.getStartRelease());
		v.setReleaseTags(task.getReleaseTags());
		// The riskProfile property is not present on every task type, hence the hasProperty guard.
		if(task.hasProperty("riskProfile")){
			setRiskProfileFromTask(task, v);
		}
		return v;
	}

	private void setRiskProfileFromTask(CreateReleaseTask task, TaskFullView view) {
		BaseConfiguration configuration = task.getProperty("riskProfile");
		// A missing configuration or blank id leaves the view's risk profile id unset.
		if (null != configuration && StringUtils.hasText(configuration.getId())) {
			view.setRiskProfileId(configuration.getId());
		}
	}

	@Override
	protected CreateReleaseTask fromView(final TaskFullView view) {
		// If the template id contains variables, each one found replaces the template id, so the
		// last one wins; with none, it stays unchanged.
		VariableHelper.collectVariables(view.getTemplateId()).forEach(view::setTemplateId);
		CreateReleaseTask task = TaskBuilder.newCreateReleaseTask().withNewReleaseTitle(view.getNewReleaseTitle())
				.withTemplateId(view.getTemplateId())
				.withFolderId(view.getFolderId())
				.withVariables(view.getVariables())
				.withCreatedReleaseId(view.getCreatedReleaseId())
				.withStartRelease(view.getStartRelease())
				.withReleaseTags(view.getReleaseTags())
				.build();
		if (task.hasProperty("riskProfile")) {
			setRiskProfileFromView(view, task);
		}
		return task;
	}

	private void setRiskProfileFromView(TaskFullView view, CreateReleaseTask task) {
		String configurationId = view.getRiskProfileId();
		// A blank id leaves the task's risk profile unset.
		if (StringUtils.hasText(configurationId)) {
			BaseConfiguration configuration = configurationRepository.read(configurationId);
			PropertyDescriptor riskProfilePD = task.getType().getDescriptor().getPropertyDescriptor("riskProfile");
			// Rejects a configuration whose type is not assignable to the type the riskProfile
			// property refers to; the message names both.
			Checks.checkArgument(configuration.getType().getDescriptor().isAssignableTo(riskProfilePD.getReferencedType()),
					"Can't assign property of type " + configuration.getType().getName() + " to property " + riskProfilePD.getName());
			task.setProperty("riskProfile", configuration);
		}
	}

	@Override
	protected Class<CreateReleaseTask> getTaskClass() {
		return CreateReleaseTask.class;
	}
}
