/*
 * Checks that text a Jython script prints goes through the per-thread task-log writer and has
 * known secret values masked. The script context writes to a thread-local decorator. Each test
 * registers a scrubbing writer on it for the current thread, and the after step removes it, so a
 * writer does not carry over into the next test on the same thread.
 */
package com.torrotro.xlrelease.script.jython;

import com.torrotro.deployit.plumbing.ExecutionOutputWriter;
import com.torrotro.platform.script.jython.JythonSupport$;
import com.torrotro.platform.script.jython.ThreadLocalWriterDecorator;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.ScriptPermissionsProvider;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.io.StringWriter;
import java.util.Collections;

import javax.script.SimpleScriptContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JythonScriptExecutorTest {

    /**
     * Static, so one executor serves every test of the class.
     */
    private static final JythonScriptExecutor executor = new JythonScriptExecutor(new JythonEngineInstance(),
            new ScriptPermissionsProvider(), XlrConfig.getInstance(), new JythonScriptValidator());

    private final ThreadLocalWriterDecorator taskLog = JythonSupport$.MODULE$.outWriterDecorator();
    private final StringWriter output = new StringWriter();
    private final SimpleScriptContext context = new SimpleScriptContext();

    @Before
    public void setUp() {
        context.setWriter(taskLog);
    }

    @After
    public void tearDown() {
        taskLog.removeWriter();
    }

    @Test
    public void passwordsThatTheTaskUsesAreMaskedInTheLog() throws Exception {
        // The scrubber gets the placeholder "${password}" and its value "s3cret"; output goes to
        // the StringWriter after scrubbing.
        taskLog.registerWriter(new ExecutionOutputWriter(
                new SensitiveValueScrubber(Collections.singleton("${password}"), Collections.singletonMap("${password}", "s3cret")), output));

        executor.evalScript("print 'logging in with s3cret'", context, true);

        // The value is replaced by eight asterisks, and the newline comes from Jython's print.
        assertEquals("logging in with ********\n", output.toString());
    }
}
