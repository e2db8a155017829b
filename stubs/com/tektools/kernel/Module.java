/*
 * Stand-in for the agent's framework: the agent is not to be had, so this plain class gives
 * the Sar module what it calls, and a subscriber overrides handlePublishedData.
 */
package com.tektools.kernel;

import java.util.Map;

import org.apache.log4j.Logger;

public class Module {
    private static Logger s_Logger = Logger.getLogger(Module.class.getName());

    /**
     * Hands the exception to the agent's error channel: the stand-in logs it at ERROR.
     */
    public static void redirectException(Exception e) {
        s_Logger.error("redirected exception-->" + e.getMessage(), e);
    }

    /**
     * Receives what a module publishes: record name -> primary key -> field -> value.
     */
    public void handlePublishedData(String publishAs,
            Map<String, Map<String, Map<String, String>>> data) {
    }
}
