/*
 * Picks a platform-specific sar sub module when constructed and drives its lifecycle. The
 * constructor selects the implementation from the operating system type. startGenericParserModule
 * makes every file in the module path whose name starts with "sa" executable, then starts that sub
 * module, and stopGenericParserModule stops it. The class also acts as the file filter for that
 * scan, and as the callback and parent module handed to the sub module.
 */
package mod.sys.perf.sar;

import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.GenericParserSubModule;
import com.tektools.kernel.Module;
import com.tektools.utils.UnsupportedPlatformException;
import com.tektools.utils.os.OSUtils;

import java.io.File;
import java.io.FileFilter;

import mod.sys.perf.sar.unix.UnixSar;
import mod.sys.perf.sar.unix.aix.AixSar;
import mod.sys.perf.sar.unix.hpux.HpuxSar;
import mod.sys.perf.sar.unix.linux.LinuxSar;

import org.apache.log4j.Logger;

/** 
 * Module that manages Sar collection
 * 
 */
public class Sar extends GenericParserModule implements FileFilter { // NO_UCD
    private static final String CN = "Sar";

    private Logger m_Logger = Logger.getLogger(Sar.class.getName());

    private GenericParserSubModule m_GenericParserSubModule; // NO_UCD

    /**
     * @throws Exception
     */
    public Sar() throws Exception {
        // The "sun" type uses the base UnixSar, while the other three types get their own
        // subclasses; each receives this object as both callback and parent module.
        if (OSUtils.isOSType("aix")) {
            m_GenericParserSubModule = new AixSar(this, this, m_ParserMgr);
        } else if (OSUtils.isOSType("hpux")) {
            m_GenericParserSubModule = new HpuxSar(this, this, m_ParserMgr);
        } else if (OSUtils.isOSType("linux")) {
            m_GenericParserSubModule = new LinuxSar(this, this, m_ParserMgr);
        } else if (OSUtils.isOSType("sun")) {
            m_GenericParserSubModule = new UnixSar(this, this, m_ParserMgr);
        } else {
            // Any other platform is logged and the constructor throws, so no Sar instance exists
            // there.
            UnsupportedPlatformException upe = new UnsupportedPlatformException();
            m_Logger.error("Sar not gathering Sar data-->" + upe.toString(),
                    upe);
            throw upe;
        }
    }

    public void startGenericParserModule() {
        if (m_GenericParserSubModule != null) {
            String exceptionMsg = null;
            File dir = new File(getPath().getAbsolutePath());
            File[] files = dir.listFiles(this);
            // Each matching file is set to mode 755; the first failure records a message and ends
            // the loop, leaving later files unchanged.
            for (int x = 0; x < files.length; x++) {
                try {
                    OSUtils.chmod(files[x].getAbsolutePath(), "755");
                } catch (Exception e) {
                    exceptionMsg = "Sar chmod failed (" + e.getMessage()
                            + ") for " + files[x];
                    break;
                }
            }
            // The sub module starts only if every chmod succeeded; otherwise the failure is
            // logged, passed to Module.redirectException, and nothing is started.
            if (exceptionMsg == null) {
                m_Logger.warn("Sar module starting sub module in thread-->"
                        + Thread.currentThread().getName());
                m_GenericParserSubModule.startSubModule();
                m_Logger
                        .warn("Sar module done starting sub module from thread-->"
                                + Thread.currentThread().getName());
            } else {
                Exception newE = new Exception(exceptionMsg);
                m_Logger.error("", newE);
                Module.redirectException(newE);
            }
        }
    }

    public void stopGenericParserModule() {
        if (m_GenericParserSubModule != null) {
            m_GenericParserSubModule.stopSubModule();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File pathname) {
        boolean retVal = false;
        // A name passes only if "sa" is found at index 0: "sar" and "sadc" pass, but "xsa" fails
        // because its index is 1.
        if (pathname != null && pathname.getName().indexOf("sa") == 0) {
            retVal = true;
        }
        return retVal;
    }
}
