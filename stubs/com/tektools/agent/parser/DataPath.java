/*
 * Stand-in for the agent's framework: one value with its record.
 */
package com.tektools.agent.parser;

public class DataPath {
    String m_Record;
    private String m_Value;

    DataPath(String record, String value) {
        m_Record = record;
        m_Value = value;
    }

    public String getValue() {
        return m_Value;
    }
}
