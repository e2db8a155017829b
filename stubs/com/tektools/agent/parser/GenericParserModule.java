/*
 * Stand-in for the agent's framework: a module whose data comes from parsed command output. It
 * loads module.properties from the module's directory (the system property module.dir, else the
 * working directory), hands each batch and stderr line on to its sub module, and publishes to
 * the modules that the agent subscribes.
 */
package com.tektools.agent.parser;

import com.tektools.kernel.Module;
import com.tektools.kernel.ModuleSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class GenericParserModule extends Module implements GenericParserCallback {
    protected ParserMgr m_ParserMgr;
    private File m_Path;
    private ModuleSettings m_Settings = new ModuleSettings();
    private Set<Module> m_SubscribedModules = new LinkedHashSet<Module>();
    private GenericParserSubModule m_SubModule;

    public GenericParserModule() throws IOException {
        m_Path = new File(System.getProperty("module.dir", System.getProperty("user.dir")));
        InputStream in = new FileInputStream(new File(m_Path, "module.properties"));
        try {
            m_Settings.load(in);
        } finally {
            in.close();
        }
        m_ParserMgr = new ParserMgr(this);
    }

    public abstract void startGenericParserModule();

    public abstract void stopGenericParserModule();

    public File getPath() {
        return m_Path;
    }

    public ModuleSettings getSettings() {
        return m_Settings;
    }

    public long getFreqInSecs(Callback cb) {
        return m_Settings.getInteger(1, Integer.MAX_VALUE, 60, "freqInSecs", true);
    }

    /**
     * The callback's interval setting (<name>.interval), else interval, else -1.
     */
    public long getInterval(Callback cb) {
        return Long.parseLong(m_Settings.getProperty(cb.getName() + ".interval",
                m_Settings.getProperty("interval", "-1")).trim());
    }

    public Set<Module> getSubscribedModules() {
        return m_SubscribedModules;
    }

    /**
     * Gives each subscriber the publish name and a copy of the callback's data.
     */
    public void publishParserData(Callback cb, String publishAs, Set<Module> subscribers) {
        for (Module subscriber : subscribers) {
            Parser copy = new Parser(null);
            copy.setDataMap(m_ParserMgr.getParser(cb).getData());
            subscriber.handlePublishedData(publishAs, copy.getData());
        }
    }

    void setSubModule(GenericParserSubModule subModule) {
        m_SubModule = subModule;
    }

    public void handleParsedData(Callback cb, String[] recordNames, boolean isParserFinished) {
        m_SubModule.handleParsedData(cb, recordNames, isParserFinished);
    }

    public void handleErrorData(Callback cb, String line, Exception e) {
        m_SubModule.handleErrorData(cb, line, e);
    }
}
