package mod.sys.perf.sar.unix.hpux;

import com.tektools.agent.parser.DataPath;
import com.tektools.agent.parser.GenericParserCallback;
import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.ParserMgr;
import com.tektools.agent.parser.cmd.CommandCallback;

import mod.sys.perf.sar.unix.UnixSarMP;

public class HpuxSar extends UnixSarMP {
    private CommandCallback m_Cmd_ioscan;
    private int m_NumOfCpus;
    
    public HpuxSar(GenericParserCallback gpc, GenericParserModule gpm,
                   ParserMgr pm) throws Exception {
        super(gpc, gpm, pm);
        
        
        m_Cmd_ioscan = m_ParserMgr.createCommandCallback(gpc, "ioscan");
        m_ParserMgr.startParser(m_Cmd_ioscan);
        
        // The CPU count is the number of ioscan records carrying cmn_cpu_id, taken once here in
        // the constructor; two such records give 2, none gives 0.
        DataPath[] cpus = m_ParserMgr.getCommandParser(
                          m_Cmd_ioscan).getValueForAllRecords(
                                                                 "cmn_cpu_id");
        m_NumOfCpus = cpus != null ? cpus.length : 0;
    }
    
    public int getNumOfCpus() {
        return m_NumOfCpus;
    }
}
