package com.torrotro.xlrelease.script;

import com.torrotro.overthere.OverthereExecutionOutputHandler;

import org.slf4j.Logger;

/**
 * Handlers that copy script output to a log.
 */
public class OutputHandler {

    private OutputHandler() {
    }

    /**
     * Logs the output at debug level, a line at a time.
     */
    public static OverthereExecutionOutputHandler debug(Logger logger) {
        return new OverthereExecutionOutputHandler() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void handleChar(char c) {
                if (c == '\n') {
                    logger.debug("{}", line);
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append(c);
                }
            }

            @Override
            public void handleLine(String text) {
                text.chars().forEach(c -> handleChar((char) c));
            }
        };
    }
}
