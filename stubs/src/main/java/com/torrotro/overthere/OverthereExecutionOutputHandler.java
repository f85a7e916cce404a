// Stands in for the maker's library: receives the output of a running process or script.
package com.torrotro.overthere;

public interface OverthereExecutionOutputHandler {

    void handleChar(char c);

    void handleLine(String line);
}
