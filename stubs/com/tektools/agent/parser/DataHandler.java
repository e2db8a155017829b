/*
 * Stand-in for the agent's framework: works on each batch of one callback's parser before the
 * callback's owner is told of it.
 */
package com.tektools.agent.parser;

public abstract class DataHandler {
    protected Parser m_Parser;

    public DataHandler(GenericParserModule gpm, ParserMgr parserMgr, Callback cb, String name)
            throws ParserNotFoundException {
        m_Parser = parserMgr.getParser(cb);
        if (m_Parser == null) {
            throw new ParserNotFoundException(name + " found no parser for callback-->"
                    + cb.getName());
        }
        cb.m_DataHandlers.add(this);
    }

    protected abstract void handleParsedData();
}
