/*
 * Stand-in for the agent's framework: the part of a GenericParserModule that its batches and
 * stderr lines are handed on to.
 */
package com.tektools.agent.parser;

import com.tektools.kernel.Module;

import org.apache.log4j.Logger;

public abstract class GenericParserSubModule implements GenericParserCallback {
    private Logger m_Logger = Logger.getLogger(GenericParserSubModule.class.getName());
    protected GenericParserModule m_GenericParserModule;
    protected ParserMgr m_ParserMgr;

    public GenericParserSubModule(GenericParserModule gpm, ParserMgr mgr) {
        m_GenericParserModule = gpm;
        m_ParserMgr = mgr;
        gpm.setSubModule(this);
    }

    public abstract void startSubModule();

    public abstract void stopSubModule();

    /**
     * Logs the line and redirects the exception, a new one from the line when e is null.
     */
    public void handleErrorData(Callback cb, String line, Exception e) {
        m_Logger.error(line);
        Module.redirectException(e != null ? e : new Exception(line));
    }
}
