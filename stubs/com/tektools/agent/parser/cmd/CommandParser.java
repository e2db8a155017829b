/*
 * Stand-in for the agent's framework: runs a command as sh -c "<command> <params>" in the
 * module's directory and parses its stdout. A blank line or the end of output ends a block; a
 * block's first line is its header and the others are rows, split on whitespace. A column is
 * named by field.<token> in module.properties, else by its token; a first header token that
 * parses as a date-time names the column time. A block is one record, named after its first
 * column other than time, keyed by each row's value in that column; a block with a row is a
 * batch, which replaces the parser's data and is handed on. Each stderr line is handed on too.
 */
package com.tektools.agent.parser.cmd;

import com.tektools.agent.parser.ConfigParserSettings;
import com.tektools.agent.parser.Parser;
import com.tektools.agent.parser.ParserMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class CommandParser extends Parser {
    private Logger m_Logger = Logger.getLogger(CommandParser.class.getName());
    private ParserMgr m_ParserMgr;
    private CommandCallback m_Callback;
    private File m_Dir;
    private String m_Params = "";
    private Process m_Process;
    private CountDownLatch m_FirstBatch = new CountDownLatch(1);

    public CommandParser(ConfigParserSettings settings, ParserMgr parserMgr,
            CommandCallback cb, File dir) {
        super(settings);
        m_ParserMgr = parserMgr;
        m_Callback = cb;
        m_Dir = dir;
    }

    public void appendToParams(String[] params) {
        for (int x = 0; x < params.length; x++) {
            m_Params += " " + params[x];
        }
    }

    /**
     * Starts the command and waits until its first batch has been handed on or it has ended.
     */
    public void start() {
        String commandLine = getConfigParserSettings().getCommand() + m_Params;
        m_Logger.info("CommandParser running-->" + commandLine);
        try {
            m_Process = new ProcessBuilder(new String[] { "sh", "-c", commandLine })
                    .directory(m_Dir).start();
        } catch (IOException e) {
            m_ParserMgr.handOnError(m_Callback, "unable to run " + commandLine, e);
            return;
        }
        startThread(m_Process.getErrorStream(), false);
        startThread(m_Process.getInputStream(), true);
        try {
            m_FirstBatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the command with everything it started.
     */
    public void stop() {
        if (m_Process != null) {
            m_Process.descendants().forEach(ProcessHandle::destroy);
            m_Process.destroy();
        }
    }

    private void startThread(final InputStream in, final boolean isStdout) {
        Thread t = new Thread(() -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            List<String> block = new ArrayList<String>();
            try {
                for (String line; (line = reader.readLine()) != null;) {
                    if (!isStdout) {
                        m_ParserMgr.handOnError(m_Callback, line, null);
                    } else if (line.trim().length() == 0) {
                        handOnBlock(block, false);
                        block.clear();
                    } else {
                        block.add(line);
                    }
                }
                if (isStdout) {
                    handOnBlock(block, true);
                }
            } catch (IOException e) {
                m_Logger.info("CommandParser stopped reading " + m_Callback.getName(), e);
            } finally {
                if (isStdout) {
                    m_FirstBatch.countDown();
                }
            }
        }, "CommandParser_" + m_Callback.getName());
        t.setDaemon(true);
        t.start();
    }

    private void handOnBlock(List<String> block, boolean isParserFinished) {
        if (block.size() < 2) {
            return;
        }
        String[] columns = block.get(0).trim().split("\\s+");
        for (int x = 0; x < columns.length; x++) {
            columns[x] = getConfigParserSettings().getFieldName(columns[x]);
        }
        try {
            parseDateTime(columns[0]);
            columns[0] = "time";
        } catch (ParseException e) {
            // the first column is not a time
        }
        int keyColumn = "time".equals(columns[0]) ? 1 : 0;
        Map<String, Map<String, String>> rows = new LinkedHashMap<String, Map<String, String>>();
        for (int r = 1; r < block.size(); r++) {
            String[] tokens = block.get(r).trim().split("\\s+");
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int x = 0; x < tokens.length && x < columns.length; x++) {
                row.put(columns[x], tokens[x]);
            }
            rows.put(tokens[keyColumn], row);
        }
        Map<String, Map<String, Map<String, String>>> data =
                new LinkedHashMap<String, Map<String, Map<String, String>>>();
        data.put(columns[keyColumn], rows);
        setDataMap(data);
        m_ParserMgr.handOn(m_Callback, new String[] { columns[keyColumn] }, isParserFinished);
        m_FirstBatch.countDown();
    }
}
