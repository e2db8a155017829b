/*
 * Rewrites the timestamp in each batch of parsed sar output. handleParsedData parses the first
 * non-null "time" value and moves its clock time onto today's date, or onto yesterday's if today's
 * would lie in the future. It stores the result as epoch milliseconds in m_Time and writes that
 * value into the "time" field under every primary key of every active record. getTime returns the
 * last computed value, which stays 0 until a time has been parsed.
 */
package mod.sys.perf.sar.unix;

import com.tektools.agent.parser.Callback;
import com.tektools.agent.parser.DataHandler;
import com.tektools.agent.parser.DataPath;
import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.ParserMgr;
import com.tektools.agent.parser.ParserNotFoundException;
import com.tektools.constants.perf.SarConstants;
import com.tektools.kernel.Module;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class DataHandler_sar extends DataHandler implements SarConstants {
    private Logger m_Logger = Logger.getLogger(DataHandler_sar.class.getName());

    /**
     * Epoch milliseconds of the latest sample; it is replaced on each successful parse and left as
     * it was when parsing fails.
     */
    private long m_Time;

    private NumberFormat m_NumberFormat = NumberFormat.getInstance();

    /**
     * @param gpm
     * @param parserMgr
     * @param cb
     * @throws ParserNotFoundException
     */
    public DataHandler_sar(GenericParserModule gpm, ParserMgr parserMgr,
            Callback cb) throws ParserNotFoundException {
        super(gpm, parserMgr, cb, "DataHandler_sar");
        // The formatter is set to exactly two decimal places with no grouping separators.
        m_NumberFormat.setMaximumFractionDigits(2);
        m_NumberFormat.setMinimumFractionDigits(2);
        m_NumberFormat.setGroupingUsed(false);
    }

    protected void handleParsedData() {
        DataPath time = m_Parser
                .getValueOfFirstNonNull(null, "time");
        if (time != null && time.getValue() != null) {
            m_Logger.info("DataHandler_sar parsing time from sar-->"
                    + time.getValue());
            try {
                Date sarDate = m_Parser.parseDateTime(time.getValue());
                m_Logger.info("   DataHandler_sar time parsed from sar ("
                        + sarDate.getTime() + ") as date-->" + sarDate);
                Calendar cal = Calendar.getInstance();
                Calendar sarCal = Calendar.getInstance();
                sarCal.setTime(sarDate);
                // Only year, month and day are replaced, so the hour, minute and second parsed
                // from the value are kept.
                sarCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
                        .get(Calendar.DATE));
                // A sample from before midnight that is handled after midnight would land in the
                // future. For example, 23:55 processed at 00:03 becomes today at 23:55, which is
                // later than now, so it is moved back to yesterday at 23:55.
                if (sarCal.getTime().getTime() > cal.getTime().getTime()) {
                    m_Logger
                            .info("   DataHandler_sar sarTime is > than cur time - subtracting 1 day from sarTime");
                    sarCal.add(Calendar.DATE, -1);
                }
                m_Time = sarCal.getTime().getTime();
                m_Logger.info("   DataHandler_sar calculated sarTime ("
                        + m_Time + ") as date-->" + sarCal.getTime());
                int updateCounter = 0;
                String[] rNames = m_Parser.getNamesOfActiveRecords();
                // Null arrays from the parser count as empty, so nothing is updated and the
                // counter stays 0.
                for (int x = 0; rNames != null && x < rNames.length; x++) {
                    String[] pks = m_Parser.getNamesOfPrimaryKeys(rNames[x]);
                    for (int i = 0; pks != null && i < pks.length; i++) {
                        m_Parser.updateValue(rNames[x], pks[i],
                                "time", Long.toString(m_Time),
                                true, false);
                        updateCounter++;
                    }
                }
                m_Logger.info("   DataHandler_sar set time value in "
                        + updateCounter + " unique primay key locations");
            } catch (ParseException pe) {
                m_Logger.error("DataHandler_sar caught exception parsing time ("
                        + time.getValue() + "-->" + pe.toString(), pe);
                Module.redirectException(pe);
            }
        }
    }

    /**
     * Method getTime.
     * @return long
     */
    public long getTime() {
        return m_Time;
    }

}
