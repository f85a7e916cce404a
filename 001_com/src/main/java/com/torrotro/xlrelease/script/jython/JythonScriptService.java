/*
 * A DefaultScriptService that runs Jython. The constructor passes every collaborator to the
 * superclass unchanged, with JythonScriptExecutor as the executor, so script evaluation goes
 * through that executor's utility loading and binding wrapping. The service reports its engine as
 * "jython" and accepts files whose extension is exactly "py".
 */
package com.torrotro.xlrelease.script.jython;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.script.ScriptLifeCycle;
import com.torrotro.xlrelease.script.ScriptVariables;
import com.torrotro.xlrelease.security.FacetPermissionChecker;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.FacetService;
import com.torrotro.xlrelease.service.ReleaseService;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JythonScriptService extends DefaultScriptService {

    @Autowired
    public JythonScriptService(Scheduler scheduler, ReleaseActorService releaseActorService,
                               ScriptLifeCycle scriptLifeCycle, JythonScriptExecutor jythonScriptExecutor,
                               AuthenticationService authenticationService, ReleaseService releaseService,
                               ScriptVariables scriptVariables, PermissionChecker permissions, CiIdService ciIdService,
                               CommentService commentService, XlrConfig xlrConfig, XLReleaseEventBus eventBus,
                               TaskRepository taskRepository, ServerConfiguration serverConfiguration,
                               FacetService facetService, FacetPermissionChecker facetPermissions,
                               AttachmentService attachmentService) {
        // The order of the arguments must match the superclass constructor. Supplying
        // JythonScriptExecutor here is what makes this service run Jython code.
        super(scheduler, releaseActorService, scriptLifeCycle, jythonScriptExecutor, authenticationService,
                releaseService, scriptVariables, permissions, ciIdService, commentService, xlrConfig, eventBus,
                taskRepository, serverConfiguration, facetService, facetPermissions, attachmentService);
    }

    @Override
    public String engine() {
        return "jython";
    }

    @Override
    public boolean accepts(String filename) {
        // FilenameUtils.getExtension takes the text after the last dot. So "check.py" is accepted,
        // while "check.PY" is rejected because equals is case-sensitive, and "py" with no dot
        // gives an empty extension and is rejected. A null filename gives null, and equals returns
        // false for it.
        return "py".equals(FilenameUtils.getExtension(filename));
    }
}
