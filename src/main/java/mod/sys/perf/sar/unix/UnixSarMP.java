/*
 * Adds a second, per-processor "sarMP" command on machines with more than one CPU, and throttles
 * publishing. startSubModule asks the subclass for the CPU count and, when there are at least two,
 * sets up and starts the sarMP parser. It then starts the base sar parser. handleParsedData
 * publishes a batch only if nothing was published for that callback name within the configured
 * wait time, keeping the last publish time per name in m_RefreshTimes.
 */
package mod.sys.perf.sar.unix;

import com.tektools.agent.parser.Callback;
import com.tektools.agent.parser.GenericParserCallback;
import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.ParserMgr;
import com.tektools.agent.parser.ParserNotFoundException;
import com.tektools.agent.parser.cmd.CommandCallback;
import com.tektools.agent.parser.cmd.CommandParser;
import com.tektools.kernel.Module;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class UnixSarMP extends UnixSar {
    private static final String CN = "UnixSarMP";

    private Logger m_Logger = Logger.getLogger(UnixSarMP.class.getName());
    /**
     * Stays null unless startSubModule found more than one CPU.
     */
    private CommandCallback m_Cmd_sarMp;
    private int m_NumOfCpus;
    /**
     * Maps each callback name to its last publish time in epoch milliseconds.
     */
    private Map m_RefreshTimes;
    /**
     * Minimum number of seconds between publishes for one callback name; 0 lets every batch
     * through.
     */
    private int m_SarPublishWaitTimeInSecs = 0;

    /**
     * @param gpc
     * @param gpm
     * @param mgr
     * @throws Exception
     */
    public UnixSarMP(GenericParserCallback gpc, GenericParserModule gpm,
            ParserMgr mgr) throws Exception {
        super(gpc, gpm, mgr);
        String logPrefix = CN + ".cstr(): ";
        String sarPublishWaitTimeInSecs = "sarPublishWaitTimeInSecs";
        m_RefreshTimes = new HashMap();
        // Read from the module settings under the key sarPublishWaitTimeInSecs.
        m_SarPublishWaitTimeInSecs = m_GenericParserModule.getSettings()
                .getInteger(0, 3600, 0, sarPublishWaitTimeInSecs, true);
        m_Logger.warn(logPrefix + sarPublishWaitTimeInSecs + " set to-->"
                + m_SarPublishWaitTimeInSecs);
    }

    /**
     * Method getNumOfCpus.
     * @return int
     */
    public abstract int getNumOfCpus();

    public void startSubModule() {
        String logPrefix = CN + ".startSubModule(): ";
        try {
            m_NumOfCpus = getNumOfCpus();
            m_Logger.warn(logPrefix + "number of cpus found-->" + m_NumOfCpus);
            if (m_NumOfCpus > 1) {
                m_Cmd_sarMp = m_ParserMgr.createCommandCallback(
                        m_GenericParserModule, "sarMP");
                new DataHandler_sar(m_GenericParserModule,
                        m_ParserMgr, m_Cmd_sarMp);
                m_Logger.warn(logPrefix
                        + "starting sar for multi-processor stats on "
                        + m_NumOfCpus + " cpus");
                long freq = m_GenericParserModule.getFreqInSecs(m_Cmd_sarMp);
                long interval = getSarInterval(m_Cmd_sarMp);
                CommandParser cp = m_ParserMgr.getCommandParser(m_Cmd_sarMp);
                if (cp != null) {
                    m_Logger.warn(logPrefix + "frequency set to-->" + freq);
                    m_Logger.warn(logPrefix + "interval set to-->" + interval);
                    String[] sarParams = { Long.toString(freq),
                            Long.toString(interval) };
                    cp.appendToParams(sarParams);
                } else {
                    // Unlike the base command, a missing CommandParser here is only reported
                    // through Module.redirectException, and the parser is still started without
                    // the appended parameters.
                    Exception e = new Exception(
                            logPrefix
                                    + "unable to get CommandParser to set frequency/interval for callback: "
                                    + m_Cmd_sarMp.getFullName());
                    m_Logger.warn(e.getMessage());
                    Module.redirectException(e);
                }
                m_ParserMgr.startParser(m_Cmd_sarMp);
            } else {
                m_Logger.warn(logPrefix
                        + "not starting sar for multi-processor stats"
                        + " since # of cpus found = 1");
            }
            // The base sar parser starts whether or not sarMP did, but a ParserNotFoundException
            // during the sarMP setup skips this call.
            super.startSubModule();
        } catch (ParserNotFoundException pnfe) {
            m_Logger.error(logPrefix + "not starting sar", pnfe);
            Module.redirectException(pnfe);
        }
    }

    public void handleParsedData(Callback cb, String[] recordNames,
            boolean isParserFinished) {
        Long refreshTime = (Long) m_RefreshTimes.get(cb.getName());
        long curTime = System.currentTimeMillis();
        long duration = 0;
        boolean refreshRepos = false;
        // Example with a 60-second wait: with the last publish at 1,000,000 ms, a batch at
        // 1,045,000 ms gives 45,000 < 60,000 and is dropped. A batch at 1,061,000 ms is published
        // and resets the time.
        if (refreshTime != null) {
            duration = curTime - refreshTime.longValue();
            if (duration >= (m_SarPublishWaitTimeInSecs * 1000)) {
                refreshRepos = true;
            }
        } else {
            // The first batch for a callback name is always published.
            refreshRepos = true;
        }
        if (refreshRepos) {
            // The time is recorded before the callback is matched. A callback other than sar or
            // sarMP therefore updates its entry but publishes nothing.
            m_RefreshTimes.put(cb.getName(), new Long(curTime));
            if (cb.equals(m_Cmd_sarMp)) {
                publishData(cb, "sarMP", m_GenericParserModule
                        .getSubscribedModules());
            } else if (cb.equals(m_Cmd_sar)) {
                publishData(cb, "sar", m_GenericParserModule
                        .getSubscribedModules());
            }
        }
    }
}
