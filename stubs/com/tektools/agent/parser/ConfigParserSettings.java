/*
 * Stand-in for the agent's framework: a command's line, the field names (field.<token>=<name>)
 * and the date-time format (dateTimeFormat), from module.properties.
 */
package com.tektools.agent.parser;

import java.util.Properties;

public class ConfigParserSettings implements Cloneable {
    private String m_Command;
    private Properties m_Settings;

    public ConfigParserSettings(String command, Properties settings) {
        m_Command = command;
        m_Settings = settings;
    }

    public String getCommand() {
        return m_Command;
    }

    public String getFieldName(String token) {
        return m_Settings.getProperty("field." + token, token);
    }

    public String getDateTimeFormat() {
        return m_Settings.getProperty("dateTimeFormat");
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
