/*
 * Stand-in for the agent's framework: the callback of a command run by a CommandParser.
 */
package com.tektools.agent.parser.cmd;

import com.tektools.agent.parser.Callback;
import com.tektools.agent.parser.GenericParserCallback;

public class CommandCallback extends Callback {
    public CommandCallback(GenericParserCallback owner, String name) {
        super(owner, name);
    }
}
