/*
 * Runs the sar command through the parser framework and publishes its parsed output to subscribed
 * modules. The constructor builds the "sar" command callback, appends the configured frequency and
 * interval to its parameters, and creates a DataHandler_sar for it. startSubModule starts that
 * parser, and stopSubModule stops every parser in the manager. Each parsed batch is published as
 * "sar". Subclasses reuse getSarCommandCallback, startParserForSarCallback and getSarInterval for
 * further sar commands.
 */
package mod.sys.perf.sar.unix;

import com.tektools.agent.parser.Callback;
import com.tektools.agent.parser.GenericParserCallback;
import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.GenericParserSubModule;
import com.tektools.agent.parser.ParserMgr;
import com.tektools.agent.parser.cmd.CommandCallback;
import com.tektools.agent.parser.cmd.CommandParser;
import com.tektools.constants.perf.SarConstants;

import java.util.Set;

import org.apache.log4j.Logger;

public class UnixSar extends GenericParserSubModule implements SarConstants {
    private static final String CN = "UnixSar";

    private Logger m_Logger = Logger.getLogger(UnixSar.class.getName());
    /**
     * Upper bound on the sar interval, 15 * 60 * 1000000 = 900,000,000; getSarInterval substitutes
     * it for any interval above it or below zero.
     */
    private long m_SarMaxInterval = 15 * 60 * 1000000;
    /**
     * Callback of the base sar command, created in the constructor and protected so subclasses can
     * tell its batches apart.
     */
    protected CommandCallback m_Cmd_sar;

    /**
     * @param gpc
     * @param gpm
     * @param mgr
     * @throws Exception
     */
    public UnixSar(GenericParserCallback gpc, GenericParserModule gpm,
            ParserMgr mgr) throws Exception {
        super(gpm, mgr);
        m_Cmd_sar = getSarCommandCallback("sar");
    }

    /**
     * Method getSarCommandCallback.
     * @param sarCmdName
     * @return CommandCallback
     * @throws Exception
     */
    protected CommandCallback getSarCommandCallback(String sarCmdName)
            throws Exception {
        String logPrefix = CN + ".getSarCommandCallback(): ";
        CommandCallback sarCb = m_ParserMgr.createCommandCallback(
                m_GenericParserModule, sarCmdName);
        long freq = m_GenericParserModule.getFreqInSecs(sarCb);
        long interval = getSarInterval(sarCb);
        CommandParser cp = m_ParserMgr.getCommandParser(sarCb);
        if (cp != null) {
            m_Logger.warn(logPrefix + "frequency set to-->" + freq);
            m_Logger.warn(logPrefix + "interval set to-->" + interval);
            // The frequency is appended first and the interval second.
            String[] sarParams = { Long.toString(freq),
                    Long.toString(interval) };
            cp.appendToParams(sarParams);
            // A DataHandler_sar is constructed for this callback, and the instance is not kept
            // here.
            new DataHandler_sar(m_GenericParserModule,
                    m_ParserMgr, sarCb);
        } else {
            // Without a CommandParser the parameters cannot be set, so the exception is thrown and
            // construction fails.
            Exception e = new Exception(logPrefix
                    + "unable to get CommandParser to set frequency/interval for callback: "
                    + sarCb.getFullName());
            m_Logger.warn(e.getMessage());
            throw e;
        }
        return sarCb;
    }

    public void startSubModule() {
        startParserForSarCallback(m_Cmd_sar);
    }

    /**
     * Method startParserForSarCallback.
     * @param sarCb
     */
    protected void startParserForSarCallback(CommandCallback sarCb) {
        String logPrefix = CN + ".startParserForSarCallback(): ";
        m_Logger.warn(logPrefix + "starting sar for uni-processor stats");
        m_ParserMgr.startParser(sarCb);
    }

    public void stopSubModule() {
        // This stops every parser of the manager, not only the one started here.
        m_ParserMgr.stopAllParsers();
    }

    public void handleParsedData(Callback cb, String[] recordNames,
            boolean isParserFinished) {
        // Every batch is published, whatever recordNames or isParserFinished hold.
        publishData(cb, "sar", m_GenericParserModule.getSubscribedModules());
    }

    public final void publishData(Callback cb, String publishAs,
            Set subscriberList) {
        String logPrefix = CN + ".publishData(): ";
        if (m_Logger.isInfoEnabled()) {
            m_Logger.info(logPrefix + " publishing data (published as: "
                    + publishAs + ") for callback-->" + cb.getName());
        }
        m_GenericParserModule.publishParserData(cb, publishAs, subscriberList);
    }

    /**
     * Method getSarInterval.
     * @param cb
     * @return long
     */
    protected long getSarInterval(Callback cb) {
        long retVal = m_GenericParserModule.getInterval(cb);
        // For example, a configured interval of -1 or 1,000,000,000 becomes 900,000,000, while 300
        // is kept.
        if (retVal < 0 || retVal > m_SarMaxInterval) {
            retVal = m_SarMaxInterval;
        }
        return retVal;
    }
}
