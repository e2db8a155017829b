/*
 * Stand-in for the agent: does the agent's part for the Sar module and no more. It creates
 * mod.sys.perf.sar.Sar, subscribes a Module that prints each published record on one line,
 * starts the module, waits the seconds given as its argument, then stops it.
 */
package com.tektools.agent;

import com.tektools.kernel.Module;

import java.util.Map;

import mod.sys.perf.sar.Sar;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AgentExample {
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        Sar sar;
        try {
            sar = new Sar();
        } catch (Exception e) {
            System.err.println("Sar cannot be constructed: " + e);
            System.exit(1);
            return;
        }
        sar.getSubscribedModules().add(new Module() {
            public void handlePublishedData(String publishAs,
                    Map<String, Map<String, Map<String, String>>> data) {
                for (Map.Entry<String, Map<String, Map<String, String>>> record : data.entrySet()) {
                    for (Map.Entry<String, Map<String, String>> row : record.getValue().entrySet()) {
                        StringBuffer line = new StringBuffer(publishAs + " " + record.getKey()
                                + " " + row.getKey());
                        for (Map.Entry<String, String> field : row.getValue().entrySet()) {
                            line.append(" " + field.getKey() + "=" + field.getValue());
                        }
                        System.out.println(line);
                    }
                }
            }
        });
        sar.startGenericParserModule();
        Thread.sleep(Long.parseLong(args[0]) * 1000);
        sar.stopGenericParserModule();
    }
}
