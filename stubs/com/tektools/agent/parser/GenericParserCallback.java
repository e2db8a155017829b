/*
 * Stand-in for the agent's framework: what is told of each parsed batch and each stderr line.
 */
package com.tektools.agent.parser;

public interface GenericParserCallback {
    void handleParsedData(Callback cb, String[] recordNames, boolean isParserFinished);

    void handleErrorData(Callback cb, String line, Exception e);
}
