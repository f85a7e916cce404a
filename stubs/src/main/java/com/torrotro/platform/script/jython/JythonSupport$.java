// Stands in for the maker's library: the shared Jython support object (a Scala object, hence MODULE$).
package com.torrotro.platform.script.jython;

public final class JythonSupport$ {

    public static final JythonSupport$ MODULE$ = new JythonSupport$();

    private final ThreadLocalWriterDecorator outWriterDecorator = new ThreadLocalWriterDecorator();

    private JythonSupport$() {
    }

    /**
     * The one writer that scripts print to; each thread sends it to the writer registered for that thread.
     */
    public ThreadLocalWriterDecorator outWriterDecorator() {
        return outWriterDecorator;
    }
}
