/*
 * Runs user Jython scripts for release tasks (script tasks, custom script tasks, preconditions,
 * facet checks and failure handlers) and for variable value providers, then turns each outcome
 * into callbacks, saved variables, attachments and task comments. Each task entry point registers
 * the execution id with the life cycle and queues a job on the scheduler. The job installs an
 * output writer on the shared executionLog, logs in a script user, builds a script context,
 * evaluates the script and picks a callback from the outcome. Its finally block logs out and calls
 * finishScript, which removes the writer and unregisters the execution. Variable changes made by
 * scripts come back through the release actor service into saveScriptResults or
 * saveCustomScriptResults, which detect the changes, persist them and publish operations.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plumbing.ExecutionOutputWriter;
import com.torrotro.deployit.plumbing.PollingExecutionOutputHandler;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.platform.script.jython.JythonSupport$;
import com.torrotro.platform.script.jython.ThreadLocalWriterDecorator;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.ReleaseServerUrlDecorator;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.ScriptHelper;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.utils.PythonScriptCiHelper;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.ReleaseVariablesUpdateOperation;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.query.ResolveOptionsBuilder;
import com.torrotro.xlrelease.security.FacetPermissionChecker;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.FacetService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.RestartPhasesException;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.python.core.PyException;
import org.python.core.PyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

/**
 * Default implementation of {@link ScriptService}.
 * <p>
 * A custom ScriptService implementation may be created by extending this class.
 *
 */
public abstract class DefaultScriptService implements ScriptService, ExecuteRecoverCallback {

    /**
     * MDC key under which registerWriterForTask puts the running task id, so log lines written on
     * that thread carry it. removeWriter deletes it when the run ends.
     */
    private static final String MDC_KEY_TASK = "task";
    /**
     * Prefix that truncateValue puts in front of a string output property value once it has been
     * cut down to the script's maximum output property size.
     */
    public static final String OUTPUT_TOO_LONG_MESSAGE = "This value was too long and has been cut off at the end. ";

    /**
     * Uses getClass() rather than a fixed class, so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Reads the current release, folder and global variables before a run, and detects and applies
     * the changes a script made afterwards.
     */
    private final ScriptVariables scriptVariables;

    protected Scheduler scheduler;
    protected ReleaseActorService releaseActorService;
    protected ScriptLifeCycle scriptLifeCycle;
    protected ScriptExecutor scriptExecutor;
    /**
     * One decorator shared by every run. Each entry point registers its own writer on it before
     * running a script and removes it in finishScript, so the instance itself is never replaced.
     */
    protected ThreadLocalWriterDecorator executionLog = JythonSupport$.MODULE$.outWriterDecorator();
    protected AuthenticationService authenticationService;
    private ReleaseService releaseService;
    protected PermissionChecker permissions;
    protected CiIdService ciIdService;
    protected CommentService commentService;
    protected XlrConfig xlrConfig;
    private XLReleaseEventBus eventBus;
    protected TaskRepository taskRepository;
    private FacetService facetService;
    private FacetPermissionChecker facetPermissions;
    protected ServerConfiguration serverConfiguration;
    private AttachmentService attachmentService;

    /**
     * @param releaseService    a {@link com.torrotro.xlrelease.service.ReleaseService} used to find {@link com.torrotro.xlrelease.domain.Release} instances from a task
     * @param scriptVariables   a {@link com.torrotro.xlrelease.script.ScriptVariables} used as helper to handle variable stuff
     * @param permissions       a {@link com.torrotro.xlrelease.security.PermissionChecker} used to decide if a global or template variable should be visible
     * @param ciIdService       a {@link com.torrotro.xlrelease.service.CiIdService} to ask for next id
     * @param commentService    a {@link com.torrotro.xlrelease.service.CommentService} to comment task
     * @param xlrConfig         a {@link com.torrotro.xlrelease.config.XlrConfig} for xl-release conf entries
     * @param taskRepository    a {@link com.torrotro.xlrelease.repository.TaskRepository} repository of tasks
     */
    protected DefaultScriptService(Scheduler scheduler, ReleaseActorService releaseActorService, ScriptLifeCycle scriptLifeCycle,
                                   ScriptExecutor scriptExecutor, AuthenticationService authenticationService,
                                   ReleaseService releaseService, ScriptVariables scriptVariables, PermissionChecker permissions,
                                   CiIdService ciIdService, CommentService commentService, XlrConfig xlrConfig,
                                   XLReleaseEventBus eventBus, TaskRepository taskRepository, ServerConfiguration serverConfiguration,
                                   FacetService facetService, FacetPermissionChecker facetPermissions, AttachmentService attachmentService) {
        this.scheduler = scheduler;
        this.releaseActorService = releaseActorService;
        this.scriptLifeCycle = scriptLifeCycle;
        this.scriptExecutor = scriptExecutor;
        this.authenticationService = authenticationService;
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.ciIdService = ciIdService;
        this.commentService = commentService;
        this.xlrConfig = xlrConfig;
        this.eventBus = eventBus;
        this.taskRepository = taskRepository;
        this.facetService = facetService;
        this.facetPermissions = facetPermissions;
        this.scriptVariables = scriptVariables;
        this.serverConfiguration = serverConfiguration;
        this.attachmentService = attachmentService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeScriptTask(final ResolvableScriptTask task, final ScriptCallback onSuccess, final ScriptCallback onFailure, SensitiveValueScrubber scrubber) {
        // Registration happens on the calling thread before the job is queued. The matching
        // unregister is in finishScript, inside the job's finally block.
        scriptLifeCycle.register(task.getExecutionId());
        scheduler.execute(() -> {
            // Installed first in the job so that every later write to executionLog in this run,
            // including error text from the catch blocks, goes to this task's writer.
            registerWriterForTask(task, scrubber);
            XlrScriptContext scriptContext = null;
            // Snapshots the release, folder and global variables before the script runs. The
            // holder keeps them as the "previous" values, and the callback from
            // variablesSynchronizationCallback sends them along with the script's current values
            // for change detection.
            VariablesHolderForScriptContext variablesHolderForScriptContext = new VariablesHolderForScriptContext(
                scriptVariables.initialReleaseVariables(task.getRelease()),
                scriptVariables.initialFolderVariables(task.getRelease().findFolderId()),
                scriptVariables.initialGlobalVariables(),
                variablesSynchronizationCallback(
                    task));
            try {
                // The holder is passed to the login as well. The matching logout is in the finally
                // block, so it runs whether the script succeeds or fails.
                authenticationService.loginScriptUser(task, variablesHolderForScriptContext);

                // The context gets the snapshot values, converted by toVariableValues, rather than
                // a fresh read. The script therefore starts from exactly the values that changes
                // are later compared against.
                scriptContext = prepareScriptTaskContext(task, executionLog, scriptVariables.toVariableValues(variablesHolderForScriptContext.getPreviousGlobalVariables()), scriptVariables.toVariableValues(variablesHolderForScriptContext.getPreviousFolderVariables()), scriptVariables.toVariableValues(variablesHolderForScriptContext.getPreviousReleaseVariables()));
                // The holder needs this context to read back what the script changed, so it has to
                // be set before executeScript and synchronize run.
                variablesHolderForScriptContext.setScriptContext(scriptContext);

                // Runs with policy permission checks on, wrapped by scriptLifeCycle start and end
                // for this execution id.
                executeScript(task.getScript(), scriptContext, task, true);
                // Variables are synchronized before the success callback. If synchronizing throws,
                // the catch blocks below report a failure and onSuccess is never reached.
                variablesHolderForScriptContext.synchronize();
                runScriptCallback(executionLog, onSuccess, task.getId());
            } catch (ScriptException exception) {
                try {
                    // Variables the script changed before it raised are still saved. If saving
                    // itself fails, the inner catch reports it together with the original
                    // exception text.
                    variablesHolderForScriptContext.synchronize();
                    // A Python sys.exit(0) arrives as a ScriptException but counts as success. The
                    // variables have already been synchronized just above.
                    if (isSystemExit0(exception)) {
                        runScriptCallback(executionLog, onSuccess, task.getId());
                    } else if (isRestartPhasesException(exception)) {
                        // The cast is safe here because isRestartPhasesException has just checked
                        // the root cause's type.
                        onRestartPhasesException((RestartPhasesException) ExceptionUtils.getRootCause(exception), executionLog, onFailure, task);
                    } else {
                        onScriptException(exception, executionLog, onFailure, task.getId());
                    }
                } catch (final Exception resultsException) {
                    // If saving results or the chosen handler throws, the original script
                    // exception text goes into the execution log before the new failure.
                    onException(resultsException, executionLog, onFailure, task.getId(), exception.toString() + "\n", "Exception saving script results of script task '{}':");
                }
            } catch (final Exception exception) {
                onException(exception, executionLog, onFailure, task.getId(), "Exception during execution:\n", "Unexpected exception during execution of script task '{}':");
            } finally {
                // Logout comes before finishScript, so the writer is removed only after the user
                // session has ended.
                authenticationService.logoutScriptUser();
                finishScript(task.getExecutionId());
            }

        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeCustomScriptTask(final CustomScriptTask task, final ScriptCallback onSuccess, final ScriptCallback onFailure, SensitiveValueScrubber scrubber) {
        // Same registration order as executeScriptTask: register on the caller's thread,
        // unregister in finishScript inside the job.
        scriptLifeCycle.register(task.getExecutionId());

        /* For backwards compatibility, it adds variable mapping for all variables that are
         * on output properties that contains only variables (example @foobar@) */
        fixVariableMapping(task);

        // Unlike executeScriptTask, no variable snapshot is taken. Custom scripts return values
        // through output and transitional properties, which saveCustomScriptResults applies.
        scheduler.execute(() -> {
            registerWriterForTask(task, scrubber);
            String script;
            try {
                // When an abort is in progress, the script's abort script runs in place of its
                // main script. Both loads may throw IOException.
                if (task.isAbortScriptInProgress())
                    script = task.getPythonScript().getAbortScript();
                else
                    script = task.getPythonScript().getScript();
            } catch (IOException exception) {
                // This early return skips the finally block further down, so finishScript is
                // called here directly. No logout is needed because doExecuteScript, where the
                // login happens, has not run yet.
                onException(exception, executionLog, onFailure, task.getId(), "Exception while loading script:\n", "Error while loading script on task '{}':");
                finishScript(task.getExecutionId());
                return;
            }
            XlrScriptContext scriptContext = null;
            try {
                // The context is built before the script user logs in; the login happens inside
                // doExecuteScript.
                scriptContext = prepareCustomScriptTaskContext(task, executionLog);
                // doExecuteScript logs in, evaluates, saves the custom results and calls
                // onSuccess. Any exception from those steps falls into the catch blocks below.
                doExecuteScript(task, scriptContext, script, onSuccess, scrubber);
            } catch (ScriptException exception) {
                try {
                    if (isSystemExit0(exception)) {
                        // On sys.exit(0), doExecuteScript never reached its save step, so the
                        // results are saved here before the success callback.
                        saveCustomScriptResults(task, scriptContext, scrubber);
                        runScriptCallback(executionLog, onSuccess, task.getId());
                    } else if (isRestartPhasesException(exception)) {
                        onRestartPhasesException((RestartPhasesException) ExceptionUtils.getRootCause(exception), executionLog, onFailure, task);
                    } else {
                        onScriptException(exception, executionLog, onFailure, task.getId());
                    }
                } catch (final Exception resultsException) {
                    // Failures while saving results or handling the exception are reported to
                    // onFailure, with the original script exception text written first.
                    onException(resultsException, executionLog, onFailure, task.getId(), exception.toString() + "\n", "Exception saving script results of custom script task '{}':");
                }
            } catch (final Exception exception) {
                onException(exception, executionLog, onFailure, task.getId(), "Exception during execution:\n", "Unexpected exception during execution of task '{}':");
            } finally {
                // Logout is also called when the failure happened before the login in
                // doExecuteScript.
                authenticationService.logoutScriptUser();
                finishScript(task.getExecutionId());
            }
        });
    }

    /**
     * Extracts the transitional and output property values from the context (scrubbed), adds the
     * execution id, status line, next script path and interval, and hands them to the release
     * actor service as a CustomScriptTaskResults.
     */
    protected void saveCustomScriptResults(CustomScriptTask task, XlrScriptContext scriptContext, SensitiveValueScrubber scrubber) {

        releaseActorService.saveCustomScriptResults(task.getId(), new CustomScriptTaskResults(ScriptServiceHelper.extractTransitionalAndOutputPropertyValues(task, scriptContext, scrubber), task.getExecutionId(), task.getStatusLine(), task.getNextScriptPath(), task.getInterval()));
    }

    /**
     * Closes and removes this thread's writer, which also clears the MDC task key, and only then
     * unregisters the execution id.
     */
    private void finishScript(String executionId) {
        removeWriter();
        scriptLifeCycle.unregister(executionId);
    }

    @SuppressWarnings("deprecation")
    /*
     * For backwards compatibility, it adds variable mapping for all variables that are
     * on output properties that contains only variables (example @foobar@)
     */
    private void fixVariableMapping(CustomScriptTask task) {
        // Example: an output property whose value is only a variable reference, with no
        // "pythonScript.<name>" key in the mapping yet, gets that key mapped to the reference.
        // Existing keys are kept as they are.
        Collection<PropertyDescriptor> outputProperties = task.getPythonScript().getOutputProperties();

        boolean updated = false;
        for (PropertyDescriptor propertyDescriptor : outputProperties) {
            String propertyName = propertyDescriptor.getName();
            String fqPropertyName = "pythonScript." + propertyName;
            Object propertyValue = task.getPythonScript().getProperty(propertyName);

            if (propertyValue instanceof String && VariableHelper.containsOnlyVariable((String) propertyValue)
                && !task.getVariableMapping().containsKey(fqPropertyName)) {
                logger.debug("adding variable pre 5.0 [{}] with value [{}]", fqPropertyName, propertyValue);

                task.getVariableMapping().put(fqPropertyName, (String) propertyValue);
                updated = true;
            }
        }

        // The task is written back only when at least one mapping was added, so tasks that are
        // already mapped cause no repository update.
        if (updated) {
            taskRepository.update(task);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object executeScript(String script, XlrScriptContext scriptContext) {
        // Points the context's own writer at the shared decorator. executeScriptWithWriter then
        // registers a StringWriter on it, so the output goes to that StringWriter and to the debug
        // log.
        scriptContext.setWriter(executionLog);
        return executeScriptWithWriter(script, scriptContext, false, false);
    }

    /**
     * Same as the overload above, except that the context's writer is left as the caller set it.
     */
    public Object executeScriptWithWriter(String script, XlrScriptContext scriptContext)  {
        return executeScriptWithWriter(script, scriptContext, false, false);
    }

    /**
     * Registers a fresh StringWriter with scrubbing disabled and a debug-log handler for this call
     * only. Any exception is logged and rethrown as a RuntimeException, and the writer is removed
     * in finally even on failure.
     */
    public Object executeScriptWithWriter(String script, XlrScriptContext scriptContext, boolean checkPolicyPermissions, boolean withApi) {
        try {
            try (StringWriter sw = new StringWriter()) {
                registerWriterWithHandlers(SensitiveValueScrubber.disabled(), sw, OutputHandler.debug(logger));
                // withApi chooses evalScriptWithApi; otherwise the plain evalScript path runs.
                // Neither variant touches scriptLifeCycle.
                return withApi ?
                    executeScriptWithApi(script, scriptContext, checkPolicyPermissions) :
                    executeScript(script, scriptContext, checkPolicyPermissions);
            }
        }catch (Exception ex) {
            logger.error("Exception during script execution: ", ex);
            throw new RuntimeException(ex);
        } finally {
            removeWriter();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executePrecondition(final Task task, final ScriptCallback preconditionValidCallback, final ScriptCallback preconditionInvalidCallback, final ScriptCallback preconditionExceptionCallback) {
        // The same register, schedule and finishScript pattern as the script task entry points,
        // but with no variable synchronization.
        scriptLifeCycle.register(task.getExecutionId());
        scheduler.execute(new Runnable() {
            @Override
            public void run() {

                // Precondition output is not scrubbed, because the disabled scrubber is installed.
                registerWriterForTask(task, SensitiveValueScrubber.disabled());

                String script = task.getPrecondition();
                try {

                    // A fresh context with the current variables is built after login, so the
                    // precondition sees the latest values.
                    authenticationService.loginScriptUser(task);
                    XlrScriptContext scriptContext = prepareScriptTaskContext(task, executionLog);

                    // The outcome comes from either the value of the evaluated statement or a
                    // script variable named "result". Either one being Boolean true is enough.
                    Object statementResult = executeScript(script, scriptContext, task, true);
                    Object resultVariable = scriptContext.getAttribute("result");
                    // Only when both are null is this treated as an error, not as an invalid
                    // precondition. A non-Boolean value such as the string "true" or the number 1
                    // counts as invalid.
                    if (statementResult == null && resultVariable == null) {
                        executionLog.append("Precondition did not return anything\n");
                        runCallback(preconditionExceptionCallback);
                    } else if (isTrue(statementResult) || isTrue(resultVariable)) {
                        executionLog.append("Precondition is valid (returned True)\n");
                        runCallback(preconditionValidCallback);
                    } else {
                        executionLog.append("Precondition is invalid (returned a value that is not True)\n");
                        runCallback(preconditionInvalidCallback);
                    }

                } catch (final Exception exception) {
                    onException(exception, executionLog, preconditionExceptionCallback, task.getId(), "Exception during execution:\n", "Unexpected exception during precondition check of script task '{}':");
                } finally {
                    authenticationService.logoutScriptUser();
                    finishScript(task.getExecutionId());
                }
            }

            // Captures the log text for the callback before closing the writer, then runs the
            // callback. finishScript closes the writer again afterwards.
            private void runCallback(ScriptCallback callback) {
                callback.setExecutionLog(executionLog.toString());
                closeWriter();
                callback.run();
            }

            // Only an actual Boolean true passes. Truthy values of other types fail.
            private boolean isTrue(Object preconditionResult) {
                return (preconditionResult instanceof Boolean && ((Boolean) preconditionResult));
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeFacetCheck(Task task, ScriptCallback validCallback, ScriptCallback invalidCallback, ScriptCallback exceptionCallback) {
        // Checks whether the task's facets are available by running each facet's script in turn,
        // with the same register, schedule and finishScript pattern.
        scriptLifeCycle.register(task.getExecutionId());
        scheduler.execute(new Runnable() {
            @Override
            public void run() {

                registerWriterForTask(task, SensitiveValueScrubber.disabled());

                try {
                    // Only facets that have a "scriptLocation" property are run, in the order
                    // getFacets returns them.
                    List<Facet> facetsWithScript = task.getFacets()
                            .stream()
                            .filter(f -> f.hasProperty("scriptLocation"))
                            .collect(Collectors.toList());

                    // If no facet has a script, this stays false and no callback runs at all. The
                    // job just logs out and finishes.
                    boolean executeSuccessful = false;
                    for (Facet facetWithScript : facetsWithScript) {
                        String script = ScriptHelper.getScript(facetWithScript);
                        // Logs in and builds a new context for each facet, so one facet's script
                        // does not see attributes another one set. Logout happens only once, in
                        // the finally block.
                        authenticationService.loginScriptUser(task);
                        XlrScriptContext scriptContext = prepareScriptTaskContext(task, executionLog);

                        // Exposes the facet being checked to its own script under the name
                        // "currentFacet".
                        scriptContext.setAttribute("currentFacet", facetWithScript, ScriptContext.ENGINE_SCOPE);

                        Object statementResult = executeScript(script, scriptContext, task, true);
                        Object resultVariable = scriptContext.getAttribute("result");


                        // The first facet that returns nothing or something other than True stops
                        // the loop. Example: facets returning True, False, True fire
                        // invalidCallback on the second, and the third never runs.
                        if (statementResult == null && resultVariable == null) {
                            executionLog.append("Environment is not available: script did not return anything\n");
                            runCallback(exceptionCallback);
                            executeSuccessful = false;
                            break;
                        } else if (isTrue(statementResult) || isTrue(resultVariable)) {
                            executeSuccessful = true;
                        } else {
                            executionLog.append("Environment is not available: script returned a value that is not True\n");
                            runCallback(invalidCallback);
                            executeSuccessful = false;
                            break;
                        }
                    }
                    // Reached with true only when every facet script returned True. Only then does
                    // validCallback run, once.
                    if (executeSuccessful) {
                        executionLog.append("Environment is available: script is valid (returned True)\n");
                        runCallback(validCallback);
                    }
                } catch (final Exception exception) {
                    onException(exception, executionLog, exceptionCallback, task.getId(), "Exception during execution:\n", "Unexpected exception during attribute check of task '{}':");
                } finally {
                    authenticationService.logoutScriptUser();
                    finishScript(task.getExecutionId());
                }
            }

            // Same ordering as in executePrecondition: capture the log, close the writer, then run
            // the callback.
            private void runCallback(ScriptCallback callback) {
                callback.setExecutionLog(executionLog.toString());
                closeWriter();
                callback.run();
            }


            private boolean isTrue(Object result) {
                return (result instanceof Boolean && ((Boolean) result));
            }
        });
    }

    @Override
    public Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration valueProviderConfiguration) {
        // Completed by the scheduled job. The calling thread blocks on it below until the
        // configured timeout.
        CompletableFuture<Collection<Object>> future = new CompletableFuture<>();

        Variable variable = valueProviderConfiguration.getVariable();
        // The release is derived from the variable's id and loaded on the calling thread before
        // the job is submitted.
        String releaseId = Ids.releaseIdFrom(variable.getId());
        Release release = releaseService.findById(releaseId);

        // No output writer is registered for this job, and scriptLifeCycle is not involved. Script
        // errors are only logged.
        scheduler.submit(() -> {
            authenticationService.loginScriptUser(release);
            XlrScriptContext scriptContext = prepareScriptValueProviderContext(release, valueProviderConfiguration);

            // The configuration's script value is treated as a resource location and resolved
            // through Spring's DefaultResourceLoader, then read as UTF-8 text.
            DefaultResourceLoader loader = new DefaultResourceLoader();
            Resource resource = loader.getResource(valueProviderConfiguration.getScript());

            // Stays empty when loading or running the script throws, so the caller gets an empty
            // collection instead of an exception.
            Collection<Object> res = Collections.emptyList();
            try (InputStream input = resource.getInputStream()) {
                String script = StreamUtils.copyToString(input, StandardCharsets.UTF_8);
                executeScriptWithApi(script, scriptContext, false);
                // The values are what the script left in the context's value provider result.
                res = scriptContext.getValueProviderResult();
            } catch (Exception exception) {
                logger.error("unknown exception: ", exception);
            } finally {
                authenticationService.logoutScriptUser();
            }
            future.complete(res);
        });

        // The wait limit is the release action response timeout, converted to whole seconds.
        long releaseActionTimeoutSeconds = xlrConfig.timeoutSettings().releaseActionResponse().toSeconds();

        try {
            return future.get(releaseActionTimeoutSeconds, TimeUnit.SECONDS);
        } catch(Exception e) {
            future.cancel(true);
            String message = String.format(
                "Execution of value provider for variable [%s] with release id [%s] "
                    + "was terminated due to timeout of [%s] seconds. Consider to increase 'xl.timeouts.releaseActionResponse' property",
                variable.getKey(), release.getId(), releaseActionTimeoutSeconds);
            logger.warn(message);
            return Collections.emptyList();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void executeFailureHandler(final Task task) {
        // The execution is registered before scheduling. submit returns a Future here so that a
        // separate watcher can enforce the failure handler timeout.
        scriptLifeCycle.register(task.getExecutionId());

        // Built once before scheduling. Both the normal path and the sys.exit(0) path run it.
        ScriptCallback callback = recoverCallback(task);
        Future<?> future = scheduler.submit(() -> {
            registerWriterForTask(task, SensitiveValueScrubber.disabled());

            XlrScriptContext scriptContext = null;
            // Same variable snapshot and synchronization set-up as executeScriptTask.
            VariablesHolderForScriptContext variablesHolderForScriptContext = new VariablesHolderForScriptContext(
                scriptVariables.initialReleaseVariables(task.getRelease()),
                scriptVariables.initialFolderVariables(task.getRelease().findFolderId()),
                scriptVariables.initialGlobalVariables(),
                variablesSynchronizationCallback(task));
            try {
                authenticationService.loginScriptUser(task, variablesHolderForScriptContext);

                scriptContext = prepareScriptTaskContext(task, executionLog, scriptVariables.toVariableValues(variablesHolderForScriptContext.getPreviousGlobalVariables()), scriptVariables.toVariableValues(variablesHolderForScriptContext.getPreviousFolderVariables()), scriptVariables.toVariableValues(variablesHolderForScriptContext.getPreviousReleaseVariables()));
                variablesHolderForScriptContext.setScriptContext(scriptContext);
                String failureHandlerScript = task.getFailureHandler();
                // The handler script runs only when it is non-blank, both failure handler flags
                // are on and the recover op is RUN_SCRIPT. Variables are synchronized only after
                // it has actually run.
                if (isScriptRunnable(task, failureHandlerScript)) {
                    executeScript(failureHandlerScript, scriptContext, task, true);
                    variablesHolderForScriptContext.synchronize();
                }
                // The recover callback depends only on isFailureHandlerEnabled. Example: the
                // handler is enabled but the recover op is not RUN_SCRIPT, so no script runs and
                // the callback still fires.
                if (task.isFailureHandlerEnabled())
                    runScriptCallback(executionLog, callback, task.getId());

            } catch (ScriptException exception) {
                logger.warn("ScriptException: ", exception);
                try {
                    variablesHolderForScriptContext.synchronize();
                    if (isSystemExit0(exception)) {
                        runScriptCallback(executionLog, callback, task.getId());
                    } else {
                        // On a script error, the callback comes from fallbackCallback(task)
                        // applied to the exception, not from the recover callback.
                        onScriptException(exception, executionLog, fallbackCallback(task).apply(exception), task.getId());
                    }

                } catch (final Exception resultsException) {
                    // Failures while synchronizing or handling are sent to the same fallback
                    // callback, with the original script exception text written first.
                    onException(resultsException, executionLog, fallbackCallback(task).apply(exception), task.getId(), exception.toString() + "\n", "Exception saving script results of task '{}':");
                }
            } catch (final Exception exception) {
                logger.warn("unknown exception: ", exception);
                onException(exception, executionLog, fallbackCallback(task).apply(exception), task.getId(), "Exception during execution:\n", "Unexpected exception during execution of failure handler for task '{}':");
            } finally {
                authenticationService.logoutScriptUser();
                finishScript(task.getExecutionId());
            }

        });
        // A watcher is queued on the scheduler that waits up to failureHandlerTimeout seconds for
        // the handler job.
        executeTaskWithTimeout(task, future,
            xlrConfig.timeoutSettings().failureHandlerTimeout().toSeconds(),
            "Failure handler of task [%s] with script execution [%s] "
                + "was terminated due to timeout of [%s] seconds. Consider to increase 'xl.timeouts.failureHandlerTimeout' property");
    }

    /**
     * Takes up one scheduler thread for as long as it waits. Any exception from get, whether
     * timeout, interruption or execution failure, cancels the job, logs the message and adds it as
     * a comment on the task.
     */
    private void executeTaskWithTimeout(Task task, Future<?> future, long timeout, String exceptionMessage) {
        scheduler.execute(() -> {
            try {
                future.get(timeout, TimeUnit.SECONDS);
            } catch(Exception e) {
                future.cancel(true);
                // The message format takes exactly three %s values, in order: task id, execution
                // id and timeout in seconds.
                String message = String.format(exceptionMessage, task.getId(), task.getExecutionId(), timeout);
                logger.warn(message);
                releaseActorService.addCommentToTask(task.getId(), message);
            }
        });
    }

    /**
     * Order matters here. The custom results are saved before the success callback runs, and any
     * exception skips both steps and propagates to the caller's catch blocks.
     */
    private void doExecuteScript(CustomScriptTask task, XlrScriptContext scriptContext, String script, ScriptCallback onSuccess, SensitiveValueScrubber scrubber) throws Exception {
        authenticationService.loginScriptUser(task);
        // Runs with policy permission checks off, unlike the other task scripts.
        executeScript(script, scriptContext, task, false);
        saveCustomScriptResults(task, scriptContext, scrubber);
        runScriptCallback(executionLog, onSuccess, task.getId());
    }

    /**
     * All four conditions must hold: a non-blank script, both failure handler flags enabled, and a
     * recover op of RUN_SCRIPT.
     */
    private boolean isScriptRunnable(Task task, String script) {
        return Strings.isNotBlank(script) &&
            task.isTaskFailureHandlerEnabled() &&
            task.isFailureHandlerEnabled() &&
            TaskRecoverOp.RUN_SCRIPT == task.getTaskRecoverOp();
    }

    /**
     * prepare a script context (binding) for this task
     */
    XlrScriptContext prepareScriptTaskContext(Task task, Writer log, Map<String, Object> globalVariables, Map<String, Object> folderVariables, Map<String, Object> releaseVariables) {
        // The context's writer is the log passed in, which is the shared executionLog for task
        // runs.
        XlrScriptContext scriptContext = makeScriptContext(log);
        // When sandbox decryption is off, the script receives the task taken from a clone of its
        // release made before the decryption below. Otherwise the live task is exposed, and the
        // release is decrypted in place.
        if (!xlrConfig.isScriptSandboxDecryptPasswords()) {
            Release clonedRelease = CiCloneHelper.cloneCi(task.getRelease());
            // copy the server url from the original release metadata to the cloned release
            String serverUrl = ReleaseServerUrlDecorator.SERVER_URL();
            // The server URL entry is copied across from the original release's metadata, under
            // the key from ReleaseServerUrlDecorator.SERVER_URL().
            clonedRelease.get$metadata().put(serverUrl, task.getRelease().get$metadata().get(serverUrl));
            scriptContext.addDomainObjects(clonedRelease.getTask(task.getId()));
        } else {
            scriptContext.addDomainObjects(task);
        }

        // decrypt everything to allow access by user scripts
        EncryptionHelper.decrypt(task.getRelease());

        // Variables are added in the order release, global, folder, each filtered through the
        // permission checker. The API and script logger are added last.
        scriptContext.addReleaseVariables(task.getRelease(), permissions, releaseVariables);
        scriptContext.addGlobalVariables(permissions, globalVariables);
        // Folder variables are added only when the release sits in a folder.
        addFolderVariables(task.getRelease(), scriptContext, folderVariables);
        scriptContext.addApi();
        scriptContext.addScriptLogger();
        return scriptContext;
    }

    XlrScriptContext prepareScriptTaskContext(Task task, Writer log) {
        String maybeFolderId = task.getRelease().findFolderId();
        // The map is null when the release is not in a folder. That null never reaches the
        // context, because addFolderVariables checks the folder id first.
        Map<String, Object> folderVariables = Ids.isFolderId(maybeFolderId) ? scriptVariables.folderVariables(maybeFolderId) : null;
        Map<String, Object> globalVariables = scriptVariables.globalVariables();
        Map<String, Object> releaseVariables = scriptVariables.releaseVariables(task.getRelease());
        return prepareScriptTaskContext(task, log, globalVariables, folderVariables, releaseVariables);
    }

    /**
     * prepare a script context (binding) for this custom script task
     */
    XlrScriptContext prepareCustomScriptTaskContext(CustomScriptTask task, Writer log) {
        // decrypt everything to allow access by user scripts
        EncryptionHelper.decrypt(task.getRelease());
        // The release and the task's script CI are both decrypted before makeCustomScriptContext
        // copies the script's properties into the context.
        EncryptionHelper.decrypt(task.getPythonScript());

        // The custom context gets the script's properties and bindings, but none of the release,
        // folder or global variable maps that prepareScriptTaskContext adds.
        XlrScriptContext scriptContext = makeCustomScriptContext(log, task);
        scriptContext.addDomainObjects(task); // this adds a CustomScriptTask instead of a ScriptTask
        // Adds the custom script API, which works with facets and both permission checkers.
        scriptContext.addCustomScriptApi(facetService, permissions, facetPermissions);
        return scriptContext;
    }

    XlrScriptContext prepareScriptValueProviderContext(Release release, ScriptValueProviderConfiguration configuration) {
        // decrypt everything to allow access by user scripts
        EncryptionHelper.decrypt(release);
        EncryptionHelper.decrypt(configuration);

        // No writer is set on this context, so output goes wherever XlrScriptContext sends it by
        // default.
        XlrScriptContext scriptContext = new XlrScriptContext();
        scriptContext.setAttribute(XlrScriptContext.ATTR_RELEASE, release, ScriptContext.ENGINE_SCOPE);
        scriptContext.setAttribute(XlrScriptContext.ATTR_VALUE_PROVIDER, configuration, ScriptContext.ENGINE_SCOPE);
        scriptContext.addReleaseVariables(release, permissions, scriptVariables.releaseVariables(release));
        scriptContext.addGlobalVariables(permissions, scriptVariables.globalVariables());
        // The folder lookup happens even when the release is not in a folder. addFolderVariables
        // then adds nothing.
        addFolderVariables(release, scriptContext, scriptVariables.folderVariables(release.findFolderId()));
        scriptContext.addApi();
        scriptContext.addScriptLogger();
        return scriptContext;
    }

    private void addFolderVariables(Release release, XlrScriptContext scriptContext, Map<String, Object> folderVariables) {
        // Uses findFolderId, which may return an id that is not a folder id. Ids.isFolderId
        // decides whether anything is added.
        String maybeFolderId = release.findFolderId();
        if (Ids.isFolderId(maybeFolderId)) {
            scriptContext.addFolderVariables(maybeFolderId, permissions, folderVariables);
        }
    }

    /**
     * Sets up the per-run output chain: MDC task key, a comment updater limited to the task's max
     * comment size, and a polling handler driven by the configured output polling interval.
     */
    private void registerWriterForTask(Task task, SensitiveValueScrubber scrubber) {
        String taskId = task.getId();

        MDC.put(MDC_KEY_TASK, taskId);

        int maxCommentSize = task.getMaxCommentSize();
        TruncatingCommentUpdater commentUpdater = new TruncatingCommentUpdater(releaseActorService, task, maxCommentSize);
        long pollingInterval = xlrConfig.durations_scriptOutputPollingInterval().toMillis();
        // The same configured interval, in milliseconds, is passed for both timing arguments of
        // the polling handler.
        PollingExecutionOutputHandler pollingHandler = PollingExecutionOutputHandler.pollingHandler(scheduler, commentUpdater, true, pollingInterval, pollingInterval);

        // Output also goes to a file- or memory-backed writer, which becomes a release attachment
        // when it is closed.
        ScriptTaskOutputWriter scriptOutputWriter = new ScriptTaskOutputWriter(this.attachmentService, task);

        registerWriterWithHandlers(scrubber, scriptOutputWriter, OutputHandler.debug(logger), pollingHandler);
    }

    /**
     * Wraps the target writer, the scrubber and all handlers into one ExecutionOutputWriter and
     * registers it on executionLog.
     */
    private void registerWriterWithHandlers(SensitiveValueScrubber scrubber, Writer writer, OverthereExecutionOutputHandler... handlers) {
        executionLog.registerWriter(new ExecutionOutputWriter(scrubber, writer, handlers));
    }

    /**
     * IO errors on close are only logged, so the callbacks that call this still run.
     */
    private void closeWriter() {
        try {
            executionLog.getWriter().close();
        } catch (IOException e) {
            logger.warn("Error closing script output logger", e);
        }
    }

    /**
     * Closes before removing, so output still buffered is written before the writer leaves
     * executionLog. It then clears the MDC task key.
     */
    private void removeWriter() {
        closeWriter();
        executionLog.removeWriter();
        MDC.remove(MDC_KEY_TASK);
    }

    /**
     * Only a Jython PyException cause is considered. Anything else, including a null cause, is not
     * an exit.
     */
    boolean isSystemExit0(ScriptException exception) {
        if (!(exception.getCause() instanceof PyException)) return false;

        PyException pyE = (PyException) exception.getCause();
        String pyEtoString = pyE.toString();

        PyType pyET = (PyType) pyE.type;
        String pyETName = pyET.getName();

        // Example: sys.exit(0) gives type SystemExit and text containing "SystemExit: 0", so the
        // result is true. sys.exit(1) gives "SystemExit: 1", so the result is false.
        return pyETName.equals("SystemExit") && pyEtoString.contains("SystemExit: 0");
    }

    /**
     * creates a script context and writer
     */
    private XlrScriptContext makeScriptContext(Writer output) {
        XlrScriptContext context = new XlrScriptContext();
        context.setWriter(output);
        return context;
    }

    private XlrScriptContext makeCustomScriptContext(Writer executionLog, CustomScriptTask task) {
        // Builds the context on the given writer, then adds the script's input and transitional
        // properties.
        XlrScriptContext scriptContext = makeScriptContext(executionLog);
        PythonScript pythonScript = task.getPythonScript();
        List<PropertyDescriptor> ctxProperties = Stream.concat(pythonScript.getInputProperties().stream(), pythonScript.getTransitionalProperties().stream()).collect(Collectors.toList());
        // Output properties go in as well only when another script is scheduled to run next. The
        // schedule is reset at that point, so the next run starts from the previous outputs.
        if (task.hasNextScriptToExecute()) {
            ctxProperties.addAll(pythonScript.getOutputProperties());
            task.resetSchedule();
        }
        // Only affects logging. executeScript(String, XlrScriptContext, Task, boolean) uses the
        // path in its debug message.
        scriptContext.setScriptPathForLog(task.getScriptPath());
        scriptContext.addProperties(pythonScript, ctxProperties);
        // Bindings are registered for transitional and output properties, so values the script
        // assigns to them can be read from the context afterwards.
        scriptContext.addPropertyBindings(pythonScript.getTransitionalAndOutputProperties());
        return scriptContext;
    }

    public UpdatedVariables saveScriptResults(String taskId, ScriptTaskResults scriptTaskResults) {
        // Loads the task with everything resolved, because change detection needs the full release
        // and its variables.
        final Task task = taskRepository.findById(taskId, new ResolveOptionsBuilder().withEverything().build());
        ScriptVariables.VariablesChanges releaseVariablesChanges = scriptVariables.detectReleaseVariablesChanges(task, scriptTaskResults);
        ScriptVariables.VariablesChanges globalVariablesChanges = scriptVariables.detectGlobalVariablesChanges(task, scriptTaskResults);
        ScriptVariables.VariablesChanges folderVariablesChanges = scriptVariables.detectFolderVariablesChanges(task, scriptTaskResults);

        // Operations from all three scopes are combined, so the action interceptors see release,
        // global and folder changes together.
        List<XLReleaseOperation> allOperations = new ArrayList<>(releaseVariablesChanges.operations);
        allOperations.addAll(globalVariablesChanges.operations);
        allOperations.addAll(folderVariablesChanges.operations);

        // Only the action interceptors are run here; these events are not published.
        XLReleaseOperations.runActionInterceptors(allOperations, eventBus);

        // Changes are applied only after the interceptors have run, in the order release, global,
        // folder.
        scriptVariables.processReleaseVariablesChanges(task.getRelease(), releaseVariablesChanges);
        scriptVariables.processGlobalVariablesChanges(globalVariablesChanges);
        scriptVariables.processFolderVariablesChanges(folderVariablesChanges);


        // Returns the updated variable maps per scope. The constructor order (global, folder,
        // release) differs from the order used for processing.
        return new UpdatedVariables(
            globalVariablesChanges.updatedVariablesMap,
            folderVariablesChanges.updatedVariablesMap,
            releaseVariablesChanges.updatedVariablesMap
        );
    }

    public void saveCustomScriptResults(final String taskId, final CustomScriptTaskResults results) {
        // The loaded task is cast straight to CustomScriptTask, so this must only be called with
        // ids of custom script tasks.
        CustomScriptTask task = (CustomScriptTask) taskRepository.findById(taskId, new ResolveOptionsBuilder().withEverything().build());
        task.setNextScriptPath(results.getNextScriptPath());
        task.setStatusLine(results.getStatusLine());
        task.setInterval(results.getInterval());
        // A result from an execution that is no longer the task's current one is dropped before
        // any update, comment or event.
        if (!task.isStillExecutingScript(results.getScriptExecutionId())) {
            logger.debug("Will not save script results of task: '{}' : it has been aborted.", task.getId());
            return;
        }

        // Copies transitional properties and output variables into the task and its release. The
        // returned Changes carries truncation comments and the variable update operation.
        Changes changes = processCustomScriptTaskResults(task, results.getOutputVariables());

        // The task is persisted before comments are created and events published.
        taskRepository.update(task);
        // Truncation warnings are added as system comments, one per entry collected for this task.
        changes.getCommentsByTask().get(task).forEach(userAndComment -> commentService.create(task, userAndComment._2(), User.SYSTEM, false));
        XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
    }

    /**
     * Transitional properties are copied first, then output properties, so both are set on the
     * same script CI before the single update.
     */
    Changes processCustomScriptTaskResults(CustomScriptTask task, Map<String, Object> outputAttributes) {
        // copy mapped transitional properties
        setTransitionalProperties(task, outputAttributes);
        // copy script output properties to variables, if necessary
        return setOutputPropertiesAndVariables(task, outputAttributes);
    }

    /**
     * A transitional property missing from the results keeps its previous value; only non-null
     * results overwrite it.
     */
    private void setTransitionalProperties(CustomScriptTask task, Map<String, Object> outputAttributes) {
        task.getPythonScript().getTransitionalProperties().forEach(propertyDescriptor -> {
            String propertyName = propertyDescriptor.getName();
            Object value = outputAttributes.get(propertyName);
            if (value == null) {
                logger.debug("Python script task {} did not return a value for property {}", task.getId(), propertyDescriptor.getName());
            } else {
                task.getPythonScript().setProperty(propertyName, value);
            }
        });
    }

    /**
     * Works out a target variable name for each output property, picks the value to store,
     * truncates strings and sorts values into normal and password variable maps. The release is
     * then updated in one step.
     */
    private Changes setOutputPropertiesAndVariables(CustomScriptTask task, Map<String, Object> outputAttributes) {
        Changes changes = new Changes();
        Release release = task.getRelease();

        Collection<PropertyDescriptor> outputProperties = task.getPythonScript().getOutputProperties();
        Map<String, Object> newVariableValues = new HashMap<>();
        Map<String, Object> newPasswordVariableValues = new HashMap<>();
        String taskId = task.getId();

        for (PropertyDescriptor propertyDescriptor : outputProperties) {
            String propertyName = propertyDescriptor.getName();
            String fqPropertyName = "pythonScript." + propertyName;
            String variableName = null;
            Object propertyValue = task.getPythonScript().getProperty(propertyName);
            // A property value that is only a variable reference names the target variable. An
            // entry in the variable mapping overrides it.
            if (propertyValue instanceof String && VariableHelper.containsOnlyVariable((String) propertyValue)) variableName = (String) propertyValue;
            if (task.getVariableMapping().containsKey(fqPropertyName)) {
                variableName = task.getVariableMapping().get(fqPropertyName);
                // The mapping entry is consumed once the final script of the chain has run. While
                // another script is pending, it is kept.
                if (!task.hasNextScriptToExecute()) task.getVariableMapping().remove(fqPropertyName);
            }
            Object value = outputAttributes.get(propertyName);
            // With keep-previous-on-retry set and a non-empty current value, that value wins over
            // the script's output. For strings, the variable syntax is stripped first.
            if (task.isKeepPreviousOutputPropertiesOnRetry() && !PythonScriptCiHelper.isEmpty(task.getPythonScript().getProperty(propertyName))) {
                value = task.getPythonScript().getProperty(propertyName);
                if (propertyDescriptor.getKind() == PropertyKind.STRING) {
                    value = VariableHelper.withoutVariableSyntax((String) value);
                }
            }
            // A null value leaves the property and its variable untouched and only logs at debug
            // level.
            if (value == null) {
                logger.debug("Python script task {} did not return a value for property {}", taskId, propertyDescriptor.getName());
            } else {
                // Only STRING properties are truncated. Other kinds are stored as returned.
                if (propertyDescriptor.getKind() == PropertyKind.STRING) {
                    value = truncateValue(task, propertyDescriptor.getLabel(), value.toString(), changes);
                }
                task.getPythonScript().setProperty(propertyName, value);
                // Without a variable name, the property is still updated, but no variable is set.
                if (com.google.common.base.Strings.isNullOrEmpty(variableName)) {
                    logger.debug("Missing output variable on Python script task {} for property {}", taskId, propertyDescriptor.getName());
                } else if (propertyDescriptor.isPassword()) {
                    newPasswordVariableValues.put(variableName, value);
                } else {
                    newVariableValues.put(variableName, value);
                }
            }
        }

        // The variables are cloned before being changed, so the update operation can carry both
        // the old and the new state.
        List<Variable> oldVariables = CiCloneHelper.cloneCis(release.getVariables());
        release.setVariableValues(newVariableValues);
        release.setPasswordVariableValues(newPasswordVariableValues);
        // Runs after the values are set, with ciIdService used to assign ids within this release.
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);

        // A single update operation covers all output variables. Its events are published by
        // saveCustomScriptResults after the task update.
        changes.addOperation(new ReleaseVariablesUpdateOperation(oldVariables, release.getVariables(), true));
        return changes;
    }

    /**
     * Example: with a maximum of 10 and a 25-character value, the result is the fixed prefix
     * followed by the first 10 characters, and a warning comment is queued in changes. Values of
     * 10 characters or fewer are returned unchanged.
     */
    private String truncateValue(CustomScriptTask task, String propertyLabel, String value, Changes changes) {
        int maxOutputPropertySize = task.getPythonScript().getMaxOutputPropertySize();

        if (value.length() > maxOutputPropertySize) {
            // The prefix is added on top of the limit, so a truncated result is longer than
            // maxOutputPropertySize by the prefix's length.
            value = OUTPUT_TOO_LONG_MESSAGE.concat(value.substring(0, maxOutputPropertySize));
            logger.warn("The content of the output property '{}' from task '{}' has been truncated to {} characters", propertyLabel, task.getName(), maxOutputPropertySize);
            changes.addComment(task, String.format("*Warning*: the value for property '%s' has been truncated because it was too large", propertyLabel));
        }

        return value;
    }

    Object executeScript(String script, XlrScriptContext scriptContext, Task task, boolean checkPolicyPermissions) throws Exception {
        // Paired with end in the finally block, so the life cycle sees the script stop whether
        // evaluation returns or throws.
        scriptLifeCycle.start(task.getExecutionId());
        try {
            // Always uses the API variant of the executor. checkPolicyPermissions is passed
            // through as given.
            return scriptExecutor.evalScriptWithApi(script, scriptContext, checkPolicyPermissions);
        } finally {
            scriptLifeCycle.end(task.getExecutionId());
            // The accumulated log text is written to the debug log on every run, including failed
            // ones.
            String logMessage = executionLog.toString();
            logger.debug("Script '{}' output : {}", scriptContext.getScriptPathForLog(), logMessage);
        }
    }

    /**
     * Plain evaluation without the API and without life cycle start and end. Used by
     * executeScriptWithWriter.
     */
    Object executeScript(String script, XlrScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        return scriptExecutor.evalScript(script, scriptContext, checkPolicyPermissions);
    }

    /**
     * API evaluation without life cycle tracking. Used by the value provider and
     * executeScriptWithWriter.
     */
    Object executeScriptWithApi(String script, XlrScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        return scriptExecutor.evalScriptWithApi(script, scriptContext, checkPolicyPermissions);
    }

    protected void runScriptCallback(ThreadLocalWriterDecorator executionLog, ScriptCallback onSuccess, String taskId) {
        try {
            // The log text is captured before closeWriter. The attachment id is read afterwards,
            // because ScriptTaskOutputWriter sets it only in saveArtifact during its close.
            onSuccess.setExecutionLog(executionLog.toString());
            closeWriter();
            // The casts expect the writer installed by registerWriterForTask. Any other writer
            // throws here, which is caught and logged.
            ExecutionOutputWriter executionOutputWriter = (ExecutionOutputWriter) executionLog.getWriter();
            ScriptTaskOutputWriter scriptWriter = (ScriptTaskOutputWriter) executionOutputWriter.getWriter();
            onSuccess.setAttachmentId(scriptWriter.getAttachmentId());
        } catch (Exception exception) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, exception);
        }
        // The callback runs even when preparing it failed.
        onSuccess.run();
    }

    protected void onScriptException(final ScriptException exception, final ThreadLocalWriterDecorator executionLog, final ScriptCallback onFailure, final String taskId) {
        final String logMsg = "Exception during execution";
        // %n puts the platform line separator after "Exception during execution:".
        final String executionLogMsg = String.format("%s:%n", logMsg);
        onException(exception, executionLog, onFailure, taskId, executionLogMsg, logMsg);
    }

    protected void onException(final Exception exception, final ThreadLocalWriterDecorator executionLog, final ScriptCallback onFailure, final String taskId, final String executionLogMessage, final String logMessage) {
        // logMessage uses {} for the task id. The exception is passed last, so SLF4J logs its
        // stack trace.
        logger.warn(logMessage, taskId, exception);
        // Objects.toString turns a null sanitized message into an empty string.
        String defaultMessage = Objects.toString(sanitizeServerPath(exception.toString()), "");
        try {

            executionLog.append(executionLogMessage);
            executionLog.append(defaultMessage);
            executionLog.flush();

            // Falls back to the exception text when the decorator's toString returns null.
            onFailure.setExecutionLog(Objects.toString(executionLog.toString(), defaultMessage));
            closeWriter();
            ExecutionOutputWriter executionOutputWriter = (ExecutionOutputWriter) executionLog.getWriter();
            ScriptTaskOutputWriter scriptWriter = (ScriptTaskOutputWriter) executionOutputWriter.getWriter();
            // Same cast expectations as in runScriptCallback. On failure, only a warning is logged
            // and onFailure still runs below.
            onFailure.setAttachmentId(scriptWriter.getAttachmentId());

        } catch (Exception e) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, e);
        }
        onFailure.run();
    }

    protected String sanitizeServerPath(String message) {
        // Example: with user.dir /srv/app, "/srv/app/conf/x missing" becomes
        // "{ServerWorkingDirectory}/conf/x missing". A null message stays null.
        return message == null ? null : message.replace(System.getProperty("user.dir"), "{ServerWorkingDirectory}");
    }

    private boolean isRestartPhasesException(ScriptException exception) {
        // Checks the deepest cause, so the RestartPhasesException is found however many script
        // engine layers wrap it.
        return ExceptionUtils.getRootCause(exception) instanceof RestartPhasesException;
    }

    private void onRestartPhasesException(final RestartPhasesException ex, final ThreadLocalWriterDecorator executionLog, final ScriptCallback onFailure, final BaseScriptTask task) {
        // The release examined is the one named in the exception, which need not be the task's own
        // release.
        Release release = releaseService.findById(ex.getReleaseId());
        List<String> runningAutomatedTaskIds = release.getActiveTasks().stream()
                .filter(Task::isAutomated)
                .map(BaseConfigurationItem::getId)
                .collect(Collectors.toList());

        // This task must be one of that release's active automated tasks. If it is not, for
        // example because it belongs to another release, the restart is refused and reported as a
        // failure.
        if (!runningAutomatedTaskIds.contains(task.getId())) {
            onException(ex, executionLog, onFailure, task.getId(), "Exception during execution:\n", "You can not restart phases in another release when an automated task is running");
        } else if (runningAutomatedTaskIds.size() > 1) {
            onException(ex, executionLog, onFailure, task.getId(), "Exception during execution:\n", "You can not restart phases when there are other automated task running");
        } else {
            // On the allowed path, onFailure runs first without an execution log being set. Only
            // then is the phase restart requested through the release actor.
            onFailure.run();
            releaseActorService.restartPhase(ex.getReleaseId(), ex.getPhaseId(), ex.getTaskId(), ex.getPhaseVersion(), ex.isResumeRelease());
        }

    }

    /**
     * The returned function captures the task. It sends the context's release, global and folder
     * values plus the holder's previous snapshots to the release actor, and returns whatever
     * saveScriptResults produces there.
     */
    private Function<VariablesHolderForScriptContext, UpdatedVariables> variablesSynchronizationCallback(Task task) {
        return (v) -> {
            logger.debug("Synchronizing variables from script execution of task '{}'", task.getTitle());
            return releaseActorService.saveScriptResults(
                task.getId(),
                new ScriptTaskResults(
                    ScriptServiceHelper.extractReleaseVariables(v.getScriptContext()),
                    ScriptServiceHelper.extractGlobalVariables(v.getScriptContext()),
                    ScriptServiceHelper.extractFolderVariables(v.getScriptContext()),
                    v.getPreviousReleaseVariables(),
                    v.getPreviousGlobalVariables(),
                    v.getPreviousFolderVariables()
                )
            );
        };
    }

    /**
     * Package-level accessor to the shared decorator.
     */
    ThreadLocalWriterDecorator getExecutionLog() {
        return executionLog;
    }

    /**
     * Output of one custom script run. scriptExecutionId lets saveCustomScriptResults drop results
     * from a superseded execution; statusLine, nextScriptPath and interval are copied back onto
     * the task.
     */
    public static class CustomScriptTaskResults implements Serializable {
        private Map<String, Object> outputVariables;
        private String scriptExecutionId;

        private String statusLine;
        private String nextScriptPath;
        private Integer interval;

        public CustomScriptTaskResults(Map<String, Object> outputVariables, String scriptExecutionId, String statusLine, String nextScriptPath, Integer interval) {
            this.outputVariables = outputVariables;
            this.scriptExecutionId = scriptExecutionId;
            this.statusLine = statusLine;
            this.nextScriptPath = nextScriptPath;
            this.interval = interval;
        }

        public Map<String, Object> getOutputVariables() {
            return outputVariables;
        }

        public String getScriptExecutionId() {
            return scriptExecutionId;
        }

        public String getStatusLine() {
            return statusLine;
        }

        public String getNextScriptPath() {
            return nextScriptPath;
        }

        public Integer getInterval() {
            return interval;
        }
    }

    /**
     * Values a script left in each scope, paired with the Variable snapshots taken before it ran.
     * The change detection in saveScriptResults compares the two.
     */
    public static class ScriptTaskResults implements Serializable {
        private Map<String, Object> releaseVariables;
        private Map<String, Object> globalVariables;
        private Map<String, Object> folderVariables;
        private Map<String, Variable> initialReleaseVariables;
        private Map<String, Variable> initialGlobalVariables;
        private Map<String, Variable> initialFolderVariables;

        public ScriptTaskResults(Map<String, Object> releaseVariables, Map<String, Object> globalVariables, Map<String, Object> folderVariables, Map<String, Variable> initialReleaseVariables, Map<String, Variable> initialGlobalVariables, Map<String, Variable> initialFolderVariables) {
            this.releaseVariables = releaseVariables;
            this.globalVariables = globalVariables;
            this.folderVariables = folderVariables;
            this.initialReleaseVariables = initialReleaseVariables;
            this.initialGlobalVariables = initialGlobalVariables;
            this.initialFolderVariables = initialFolderVariables;
        }

        public Map<String, Object> getReleaseVariables() {
            return releaseVariables;
        }

        public Map<String, Object> getGlobalVariables() {
            return globalVariables;
        }

        public Map<String, Variable> getInitialReleaseVariables() {
            return initialReleaseVariables;
        }

        public Map<String, Variable> getInitialGlobalVariables() {
            return initialGlobalVariables;
        }

        public Map<String, Object> getFolderVariables() {
            return folderVariables;
        }

        public Map<String, Variable> getInitialFolderVariables() {
            return initialFolderVariables;
        }
    }

    /**
     * Per-scope maps of the variables that saveScriptResults reports as updated.
     */
    public static class UpdatedVariables {

        private Map<String, Variable> globalVariables;
        private Map<String, Variable> folderVariables;
        private Map<String, Variable> releaseVariables;

        public UpdatedVariables(Map<String, Variable> globalVariables, Map<String, Variable> folderVariables, Map<String, Variable> releaseVariables) {
            this.globalVariables = globalVariables;
            this.folderVariables = folderVariables;
            this.releaseVariables = releaseVariables;
        }

        public Map<String, Variable> getGlobalVariables() {
            return globalVariables;
        }

        public Map<String, Variable> getFolderVariables() {
            return folderVariables;
        }

        public Map<String, Variable> getReleaseVariables() {
            return releaseVariables;
        }
    }

    /**
     * Every write goes both to a deferred stream and to a ring buffer of the last maxCommentSize
     * characters. The stream keeps up to maxCommentSize bytes in memory, then spills to a
     * temporary file named after the task in a work directory.
     */
    class ScriptTaskOutputWriter extends Writer {

        /**
         * Stops a second close from saving the artifact again, since closeWriter is called both by
         * the callback helpers and by finishScript. Closing the writer and deleting the work
         * directory still happen on every call.
         */
        boolean closed = false;

        private final AttachmentService attachmentService;
        private final DeferredFileOutputStream dfos;
        private final OutputStreamWriter writer;
        private final RingWriter ringWriter;
        private final Task task;
        private final WorkDir workDir;
        private String attachmentId;

        public ScriptTaskOutputWriter(AttachmentService attachmentService, Task task) {
            this.attachmentService = attachmentService;
            int maxCommentSize = task.getMaxCommentSize();
            this.task = task;

            // The buffer size is the task's max comment size, so toString gives at most that many
            // characters.
            this.ringWriter = new RingWriter(maxCommentSize);

            // The spill file's directory comes from WorkDirContext after it is initialised. close
            // deletes the whole directory.
            WorkDirContext.initWorkdir();
            this.workDir = WorkDirContext.get();
            File workDirFile = new File(workDir.getPath());
            // The task name is the temporary file's prefix and ".log" its suffix.
            this.dfos = new DeferredFileOutputStream(maxCommentSize, task.getName(), ".log", workDirFile);
            this.writer = new OutputStreamWriter(dfos, StandardCharsets.UTF_8);
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            // The full output goes to the stream. The ring keeps only the tail.
            writer.write(cbuf, off, len);
            ringWriter.write(cbuf, off, len);
        }

        @Override
        public void flush() throws IOException {
            // Only the stream writer is flushed; the ring is in memory and needs no flushing.
            writer.flush();
        }

        @Override
        public void close() throws IOException {
            writer.close();
            // The stream writer is closed first, so all bytes are in the deferred stream before
            // saveArtifact reads them.
            if (!closed) saveArtifact();
            workDir.delete();
            closed = true;
        }

        private void saveArtifact() {
            // No attachment is created for empty output, and attachmentId stays null.
            if (contentLength() > 0) {
                try {
                    InputStream content = getContent();
                    // The attachment name is "script_output_" plus the current time down to
                    // seconds plus ".log". Two saves within the same second get the same name.
                    String artifactName = new SimpleDateFormat("'script_output_'yyyyMMddHHmmss'.log'").format(new Date());
                    attachmentId = attachmentService.insertArtifact(task.getRelease(), artifactName, content);
                } catch (FileNotFoundException e) {
                    String msg = String.format("Unable to fetch script log file of a task '%s'", task.getId());
                    logger.warn(msg, e);
                    releaseActorService.appendComment(task, null, msg);
                } catch (Exception e) {
                    logger.error("Unable to save attachment of a task '{}'.", task.getId(), e);
                    releaseActorService.appendComment(task, null, "Unable to save attachment. Please check `xl-release.log`");
                }
            }
        }

        private long contentLength() {
            return dfos.getByteCount();
        }

        private InputStream getContent() throws FileNotFoundException {
            InputStream content;

            // Reads from the in-memory bytes while under the threshold, otherwise from the spill
            // file.
            if (dfos.isInMemory()) {
                content = new ByteArrayInputStream(dfos.getData());
            } else {
                content = new FileInputStream(dfos.getFile());
            }
            return content;
        }

        @Override
        public String toString() {
            // Returns only the tail kept by the ring, not the full output.
            return ringWriter.toString();
        }

        public String getAttachmentId() {
            return attachmentId;
        }
    }

    /*
    Circular buffer, used for setting comment to XLR's task without getting OOM
     */
    static class RingWriter extends Writer {

        /**
         * Evicts the oldest character once full.
         */
        private CircularFifoQueue<Character> queue;

        public RingWriter(int size) {
            // CircularFifoQueue rejects a size of zero or less, so the task's max comment size
            // must be positive.
            this.queue = new CircularFifoQueue<Character>(size);
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            // Each character is queued separately. Example: with size 5, writing "abcdefg" leaves
            // "cdefg".
            for (int i = off; i < off + len; i++) {
                queue.add(cbuf[i]);
            }
        }

        /**
         * Nothing is buffered outside the queue, so there is nothing to flush.
         */
        @Override
        public void flush() throws IOException {
        }

        /**
         * The queue stays readable after close, so toString still works once the writer is closed.
         */
        @Override
        public void close() throws IOException {

        }

        @Override
        public String toString() {
            // Joins the queued characters oldest first.
            return queue.stream().collect(Collector.of(StringBuilder::new, StringBuilder::append,
                    StringBuilder::append, StringBuilder::toString));
        }
    }
}
