/*
 * Stand-in for the agent's framework: creates a module's callbacks and their parsers, starts and
 * stops their commands, and hands each batch on to the data handlers and then the owner.
 */
package com.tektools.agent.parser;

import com.tektools.agent.parser.cmd.CommandCallback;
import com.tektools.agent.parser.cmd.CommandParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParserMgr {
    private GenericParserModule m_Module;
    private Map<Callback, Parser> m_Parsers =
            Collections.synchronizedMap(new HashMap<Callback, Parser>());
    private List<CommandParser> m_StartedParsers = new ArrayList<CommandParser>();

    public ParserMgr(GenericParserModule module) {
        m_Module = module;
    }

    /**
     * @throws ParserNotFoundException when module.properties has no <name>.command
     */
    public CommandCallback createCommandCallback(GenericParserCallback owner, String name)
            throws ParserNotFoundException {
        String command = m_Module.getSettings().getProperty(name + ".command");
        if (command == null) {
            throw new ParserNotFoundException("no " + name + ".command in module.properties");
        }
        CommandCallback cb = new CommandCallback(owner, name);
        m_Parsers.put(cb, new CommandParser(new ConfigParserSettings(command,
                m_Module.getSettings()), this, cb, m_Module.getPath()));
        return cb;
    }

    public Callback createMockCallback(GenericParserModule gpm, ConfigParserSettings settings,
            String name) {
        Callback cb = new Callback(gpm, name);
        m_Parsers.put(cb, new Parser(settings));
        return cb;
    }

    public Parser getParser(Callback cb) {
        return m_Parsers.get(cb);
    }

    public CommandParser getCommandParser(CommandCallback cb) {
        return (CommandParser) getParser(cb);
    }

    /**
     * Starts the command and returns once its first batch has been handed on or it has ended.
     */
    public void startParser(Callback cb) {
        CommandParser cp = (CommandParser) getParser(cb);
        synchronized (m_StartedParsers) {
            m_StartedParsers.add(cp);
        }
        cp.start();
    }

    public void stopAllParsers() {
        synchronized (m_StartedParsers) {
            for (CommandParser cp : m_StartedParsers) {
                cp.stop();
            }
            m_StartedParsers.clear();
        }
    }

    /**
     * Runs the callback's data handlers on its new batch, then tells the owner; one batch at a
     * time for the whole module.
     */
    public synchronized void handOn(Callback cb, String[] recordNames, boolean isParserFinished) {
        for (DataHandler dh : cb.m_DataHandlers) {
            dh.handleParsedData();
        }
        cb.m_Owner.handleParsedData(cb, recordNames, isParserFinished);
    }

    public void handOnError(Callback cb, String line, Exception e) {
        cb.m_Owner.handleErrorData(cb, line, e);
    }
}
