/*
 * Extends the Unix sar module for AIX by running lscfg at construction and counting CPUs from its
 * parsed output. The count comes from a DataHandler_lscfg bound to the lscfg command callback, and
 * stays 0 until that handler has processed parsed data.
 */
package mod.sys.perf.sar.unix.aix;

import com.tektools.agent.parser.GenericParserCallback;
import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.ParserMgr;
import com.tektools.agent.parser.cmd.CommandCallback;

import mod.sys.perf.sar.unix.UnixSarMP;

public class AixSar extends UnixSarMP {
    private CommandCallback m_Cmd_lscfg;
    private DataHandler_lscfg m_DataHandler_lscfg;
    
    public AixSar(GenericParserCallback gpc, GenericParserModule gpm,
                  ParserMgr pm) throws Exception {
        super(gpc, gpm, pm);
        
        //get the number of cpus on this aix system
        m_Cmd_lscfg = m_ParserMgr.createCommandCallback(gpc, "lscfg");
        m_DataHandler_lscfg = new DataHandler_lscfg(gpm, pm, m_Cmd_lscfg);
        m_ParserMgr.startParser(m_Cmd_lscfg);
    }
    
    public int getNumOfCpus() {
        return m_DataHandler_lscfg.getNumOfCPUs();
    }
}
