/*
 * Counts CPUs from lscfg parser output: each parsed record that carries a cmn_cpu_id value adds
 * one, so four such records give 4.
 */
package mod.sys.perf.sar.unix.aix;

import com.tektools.agent.parser.Callback;
import com.tektools.agent.parser.DataHandler;
import com.tektools.agent.parser.DataPath;
import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.ParserMgr;
import com.tektools.agent.parser.ParserNotFoundException;
import com.tektools.constants.perf.cpu.CpuConstants;

import org.apache.log4j.Logger;

public class DataHandler_lscfg extends DataHandler implements CpuConstants {
    
    private Logger m_Logger = Logger.getLogger(DataHandler_lscfg.class.getName());
    private int m_NumOfCPUs;
    
    public DataHandler_lscfg(GenericParserModule gpm, ParserMgr parserMgr,
                             Callback cb)
                             throws ParserNotFoundException {
        super(gpm, parserMgr, cb, "DataHandler_lscfg");
    }
    
    public void handleParsedData() {
        DataPath[] cpus = m_Parser.getValueForAllRecords("cmn_cpu_id");
        if (cpus != null) {
            m_NumOfCPUs = cpus.length;
            m_Logger.warn("DataHandler_lscfg number of cpus found on system-->" + m_NumOfCPUs);
        } else {
            m_Logger.warn("DataHandler_lscfg unable to determine # of cpus");
        }
    }
    
    public int getNumOfCPUs() {
        return m_NumOfCPUs;
    }
}
