/*
 * Runs script tasks by handing each task to the script service that the base executor picks for
 * it, together with the scrubber and the success and failure callbacks built by the base class.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.tasks.BaseScriptTaskExecutor;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScriptTaskExecutor extends BaseScriptTaskExecutor<ScriptTask> {

    @Autowired
    public ScriptTaskExecutor(TaskRepository taskRepository, ReleaseActorService releaseActorService,
                              Collection<? extends ScriptService> scriptServices) {
        super(taskRepository, releaseActorService, scriptServices);
    }

    @Override
    public Class<? extends ScriptTask> getTaskClass() {
        return ScriptTask.class;
    }


    @Override
    public void execute(ScriptTask task, SensitiveValueScrubber scrubber) {
        // The scrubber goes both to the script service and to the success callback, which is built
        // for this particular task.
        scriptServiceFor(task).executeScriptTask(task, onSuccess(task, scrubber), onFailure(task), scrubber);
    }
}
