/*
 * Merges Linux sar output from separate parser runs into combined data sets and publishes them,
 * and watches the sar command's stderr. Network data arrives in two parts: the device part is held
 * in a mock parser and published as sarLinuxNet once the error part is added to it. CPU records
 * accumulate in a second mock parser and are published as sarLinuxCpu when a record name repeats.
 * Stderr lines are gathered under a lock, and the first one starts a thread that waits five
 * seconds, then either runs sar through a localhost callback or reports that sar failed.
 */
package mod.sys.perf.sar.unix.linux;

import com.tektools.agent.parser.Callback;
import com.tektools.agent.parser.ConfigParserSettings;
import com.tektools.agent.parser.DataPath;
import com.tektools.agent.parser.GenericParserCallback;
import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.Parser;
import com.tektools.agent.parser.ParserMgr;
import com.tektools.agent.parser.cmd.CommandCallback;
import com.tektools.kernel.Module;

import java.util.ArrayList;
import java.util.List;

import mod.sys.perf.sar.unix.UnixSar;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class LinuxSar extends UnixSar implements Runnable {
    private static final String CN = "LinuxSar";
    
    private Logger m_Logger = Logger.getLogger(LinuxSar.class.getName());
    
    /**
     * Mock callback and parser holding the device part of the network data until the error part
     * arrives; both are created on first use and reused afterwards.
     */
    private Callback m_DevDataCallback;
    private Parser m_DevDataParser;
    /**
     * Mock callback and parser that accumulate CPU records across calls until a repeated record
     * name triggers publishing.
     */
    private Callback m_CpuCallback;
    private Parser m_CpuParser;
    
    /**
     * Watcher thread for stderr; null means none is running, so the next stderr line starts one.
     */
    private Thread m_CmdStderrThread;
    /**
     * Stderr lines collected since the watcher started; created on the first line and cleared when
     * the watcher finishes.
     */
    private List m_CmdStderrLines;
    /**
     * Guards the stderr list and the check-and-start of the watcher thread in handleErrorData.
     */
    private Object m_Lock = new Object();
    
    public LinuxSar(GenericParserCallback gpc, GenericParserModule gpm,
                    ParserMgr pm) throws Exception {
        super(gpc, gpm, pm);
    }
    
    /**
     * Routes each parsed result by content: any record with cmn_net_interface_name takes the
     * network path, everything else the CPU path. The cb argument selects the parser; recordNames
     * and isParserFinished are not read here.
     */
    public void handleParsedData(Callback cb, String[] recordNames, boolean isParserFinished) {
        Parser parser = m_ParserMgr.getParser(cb);
        
        DataPath[] netDps = parser.getValueForAllRecords("cmn_net_interface_name");
        if (netDps != null && netDps.length > 0) { //combine net data
            String primaryKeyFieldName = "cmn_net_bytes_in_per_sec";
            
            try {
                NDC.push("CombineNet");
                m_Logger.info("LinuxSar combining interface data");
                
                // The dev part is told apart from the eDev part by which per-second field is
                // present: bytes in marks dev data, packets-in errors marks eDev data. Network
                // data with neither field is ignored.
                DataPath[] devData = parser.getValueForAllRecords(primaryKeyFieldName);
                if (devData != null && devData.length > 0) {
                    m_Logger.info("   LinuxSar recieved dev data");
                    if (m_DevDataCallback == null) {
                        m_DevDataCallback = m_ParserMgr.createMockCallback(
                                                   m_GenericParserModule,
                                                   (ConfigParserSettings) parser.getConfigParserSettings().clone(),
                                                   "LinuxNetPerf");
                    }
                    if (m_DevDataParser == null) {
                        m_DevDataParser = m_ParserMgr.getParser(m_DevDataCallback);
                    }
                    // A later dev result replaces, rather than adds to, any dev data still waiting
                    // for its eDev part.
                    m_DevDataParser.setDataMap(parser.getData());
                } else { //this is eDev data, add it to dev data and publish combined
                    primaryKeyFieldName = "cmn_net_packets_in_errors_per_sec";
                    DataPath[] eDevData = parser.getValueForAllRecords(primaryKeyFieldName);
                    if (eDevData != null && eDevData.length > 0) {
                        m_Logger.info("   LinuxSar recieved eDev data");
                        // eDev data is only merged once dev data has been held; the combined set
                        // is published, then cleared so the next pair starts empty. Without
                        // earlier dev data the eDev result is not stored and is reported as an
                        // error.
                        if (m_DevDataParser != null && m_DevDataCallback != null) {
                            m_DevDataParser.addParserData(parser);
                            m_Logger.info("   LinuxSar combined dev and eDev data, publishing data");
                            m_GenericParserModule.publishParserData(
                                    m_DevDataCallback, "sarLinuxNet",
                                    m_GenericParserModule.getSubscribedModules());
                            m_DevDataParser.removeAllData();
                        } else {
                            String error = "LinuxSar recieved eDev data, but no dev data found";
                            Exception e = new Exception(error);
                            m_Logger.error("", e);
                            Module.redirectException(e);
                        }
                    }
                }
            } finally {
                NDC.pop();
            }
        } else { //combine cpu data
            String rName = null;
            // A null name array is reported as an error; an empty one passes through the loop
            // without adding or publishing anything.
            String[] rNames = parser.getNamesOfActiveRecords();
            if (rNames != null) {
                try {
                    NDC.push("CombineCpu");
                    m_Logger.warn("LinuxSar combining cpu data, iterating through " + rNames.length + " records");
                    for (int x=0; x<rNames.length; x++) {
                        rName = rNames[x];
                        if (m_CpuCallback == null) {
                            m_CpuCallback = m_ParserMgr.createMockCallback(
                                                    m_GenericParserModule,
                                                    (ConfigParserSettings) parser.getConfigParserSettings().clone(),
                                                    "LinuxCpuPerf");
                        }
                        if (m_CpuParser == null) {
                            m_CpuParser = m_ParserMgr.getParser(m_CpuCallback);
                        }
            
                        String[] pkNames = m_CpuParser.getNamesOfPrimaryKeys(rName);
                        // A record name with no primary keys in the CPU parser is new to this
                        // round. One already present means a new round began, so the collected
                        // round is published and replaced by the incoming data. Either way the
                        // incoming parser's records are taken together, once.
                        if (pkNames == null) { //first time we've seen this data
                            //add it, once all of the incoming records are found new
                            m_Logger.warn("   LinuxSar adding record's data (" + rName + ") to CpuParser");                 
                            // Example: with an empty CPU parser, incoming names A and B both lack
                            // keys, so at x = 1 the data is added. A later result naming A finds
                            // keys at x = 0 and takes the publishing branch.
                            if (x == rNames.length - 1) {
                                m_CpuParser.addParserData(parser);
                            }
                        } else {
                            //record already known: publish what was collected and start over with the new data
                            m_Logger.warn("   LinuxSar combined cpu data, publishing CpuParser's data based on record-->" + rName);
                            String[] cpuRNames = m_CpuParser.getNamesOfActiveRecords();
                            if (cpuRNames != null) {
                                m_Logger.warn("   LinuxSar combined cpu data contains " + cpuRNames.length + " records");
                            }
                            m_GenericParserModule.publishParserData(
                                    m_CpuCallback, "sarLinuxCpu",
                                    m_GenericParserModule.getSubscribedModules());
                            // The collected round is cleared and the incoming data becomes the
                            // start of the next round; break ends the loop because that data is
                            // now taken whole and the remaining names need no check.
                            m_CpuParser.removeAllData();
                            m_CpuParser.setDataMap(parser.getData());
                            break;
                        }
                    }
                } finally {
                    NDC.pop();
                }
            } else {
                String error = "LinuxSar incoming sar data contained no active record names";
                Exception e = new Exception(error);
                m_Logger.error("", e);
                Module.redirectException(e);
            }
        }
    }
    
    /**
     * Runs on the watcher thread started by handleErrorData. The five-second sleep lets further
     * stderr lines collect before they are scanned.
     */
    public void run() {
        try {
            m_Logger.warn("LinuxSar waiting 5 seconds for Invalid data text to be seen");
            Thread.sleep(5000);
            boolean invalidTextFound = false;
            String line;
            m_Logger.warn("   LinuxSar 5 second time limit reached, checking " + m_CmdStderrLines.size() + " lines for Invalid data text");
            for (int x=0; x<m_CmdStderrLines.size(); x++) {
                line = (String) m_CmdStderrLines.get(x);
                m_Logger.warn("      LinuxSar stderr line-->" + line);
                // Matching is case-insensitive, so "Invalid data" and "INVALID DATA" both count;
                // null lines are skipped.
                if (line != null && line.toLowerCase().indexOf("invalid data") >= 0) {
                    invalidTextFound = true;
                    //no break, so every line read is logged
                }
            }
            // Invalid data text leads to a retry with sar run through a localhost callback; any
            // other stderr output is reported as a sar failure.
            if (invalidTextFound) {
                m_Logger.warn("   LinuxSar Invalid data text seen, executing localhost's sar");
                //create a new sar command callback using localhost and run that
                CommandCallback sarCb = null;
                try {
                    sarCb = getSarCommandCallback("localhostSar");
                    // The superclass's handleErrorData is called here and below instead of this
                    // class's override, so these reports are not added to the stderr list and do
                    // not start another watcher.
                    super.startParserForSarCallback(sarCb);
                } catch (Exception e) {
                    m_Logger.error("LinuxSar exception caught attempting to execute localhost's sar", e);
                    super.handleErrorData(sarCb, "failed to execute localhost's sar: " + e.getMessage(), e);
                }
            } else { //invalid data text wasn't found
                super.handleErrorData(null, "mod.sys.perf.sar/sar failed to execute", null);
            }
            // Resetting the thread reference lets the next stderr line start a new watcher. The
            // list is cleared under the lock so a new round starts with no old lines, and
            // notifyAll wakes any thread waiting on m_Lock.
            m_CmdStderrThread = null; //we're done
            synchronized (m_Lock) {
                m_CmdStderrLines.clear();
                m_Lock.notifyAll();
            }
        } catch (Exception e) {
            // An interrupt during the sleep, or any other exception, is only logged; the thread
            // reference and list are then left as they were, so later stderr lines are collected
            // without starting a new watcher.
            m_Logger.error("LinuxSar exception caught (" + e.getMessage() + ") waiting for Invalid data text", e);
        }
    }
    
    /**
     * Receives each stderr line of the sar command. Lines are appended under m_Lock, and a watcher
     * thread is started only when none is running, so a burst of lines shares one five-second
     * check.
     */
    public void handleErrorData(Callback cb, String line, Exception e) {
        synchronized (m_Lock) {
            if (m_CmdStderrLines == null) {
                m_CmdStderrLines = new ArrayList();
            }
            m_CmdStderrLines.add(line);
            if (m_CmdStderrThread == null) {
                m_CmdStderrThread = new Thread(this, "LinuxSar_CmdStderrThread");
                m_CmdStderrThread.start();
            }
            m_Lock.notify();
        }
    }
}
