/*
 * Stand-in for the agent's framework: one value with its record, primary key and field.
 */
package com.tektools.agent.parser;

public class DataPath {
    String m_Record;
    private String m_PrimaryKey;
    private String m_Field;
    private String m_Value;

    DataPath(String record, String primaryKey, String field, String value) {
        m_Record = record;
        m_PrimaryKey = primaryKey;
        m_Field = field;
        m_Value = value;
    }

    public String getValue() {
        return m_Value;
    }
}
