/*
 * Stand-in for the agent's framework: thrown when a callback has no parser or no command.
 */
package com.tektools.agent.parser;

public class ParserNotFoundException extends Exception {
    public ParserNotFoundException(String message) {
        super(message);
    }
}
