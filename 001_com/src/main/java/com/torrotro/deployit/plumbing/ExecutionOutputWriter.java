/*
 * Sits between an Overthere process and a destination writer. Each write goes to the wrapped
 * writer and is reported to every output handler. Writes longer than one character have sensitive
 * values scrubbed first. Handlers always see the same text the wrapped writer got: a single char
 * through handleChar, or a whole chunk through handleLine. Closing closes the Closeable handlers
 * first and then the wrapped writer.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer that scrubs sensitive values from Overthere process output and forwards it to the wrapped writer and to output handlers.
 */
public class ExecutionOutputWriter extends Writer {
    private static final Logger logger = LoggerFactory.getLogger(ExecutionOutputWriter.class);

    private final SensitiveValueScrubber scrubber;
    protected Writer out;
    protected OverthereExecutionOutputHandler[] outputHandlers;

    public ExecutionOutputWriter(SensitiveValueScrubber scrubber, Writer out, OverthereExecutionOutputHandler... outputHandlers) {
        // Passing out to super makes the wrapped writer the lock object that Writer's own methods
        // synchronize on.
        super(out);
        this.scrubber = scrubber;
        this.out = out;
        this.outputHandlers = outputHandlers;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // One-character writes skip the scrubber. Any other length, zero included, is scrubbed as
        // one string, so a zero-length write still reaches handleLine.
        if (len == 1) {
            out.write(cbuf, off, len);
            notifyChar(cbuf[off]);
        } else {
            // The chunk is handed on as one line, whatever number of newlines it holds.
            String line = String.valueOf(cbuf, off, len);
            String cleanLine = scrubber.scrubValues(line);
            out.write(cleanLine);
            notifyLine(cleanLine);
        }
    }

    private void notifyChar(char c) {
        for (OverthereExecutionOutputHandler outputHandler : outputHandlers) {
            outputHandler.handleChar(c);
        }
    }

    protected void notifyLine(String line) {
        for (OverthereExecutionOutputHandler outputHandler : outputHandlers) {
            outputHandler.handleLine(line);
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Handlers are closed before the wrapped writer. An IOException from a handler ends the
        // loop, and out is then not closed.
        closeHandlers();
        out.close();
    }

    protected void closeHandlers() throws IOException {
        logger.debug("Closing {} output handlers", outputHandlers.length);
        for (OverthereExecutionOutputHandler outputHandler : outputHandlers) {
            if (outputHandler instanceof Closeable) {
                ((Closeable) outputHandler).close();
            }
        }
    }

    @Override
    public String toString() {
        return out.toString();
    }


    public Writer getWriter() {
        return out;
    }

}
