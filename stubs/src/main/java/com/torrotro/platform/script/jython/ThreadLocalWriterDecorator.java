// Stands in for the maker's library: a writer that writes to the writer registered for the current thread.
package com.torrotro.platform.script.jython;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class ThreadLocalWriterDecorator extends Writer {

    private final ThreadLocal<Writer> writers = new ThreadLocal<>();
    private final Writer fallback = new PrintWriter(System.out, true);

    public void registerWriter(Writer writer) {
        writers.set(writer);
    }

    /**
     * The writer registered for this thread, or null.
     */
    public Writer getWriter() {
        return writers.get();
    }

    public void removeWriter() {
        writers.remove();
    }

    private Writer current() {
        Writer writer = writers.get();
        return writer != null ? writer : fallback;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        current().write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        current().flush();
    }

    @Override
    public void close() throws IOException {
        Writer writer = writers.get();
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * What the thread's writer shows of the output written so far.
     */
    @Override
    public String toString() {
        Writer writer = writers.get();
        return writer != null ? writer.toString() : "";
    }
}
