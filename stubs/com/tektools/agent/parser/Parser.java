/*
 * Stand-in for the agent's framework: parsed data as record name -> primary key -> field ->
 * value, in arrival order.
 */
package com.tektools.agent.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds parsed data as record name to primary key to field to value, in insertion order.
 * setDataMap and addParserData merge rows field by field into this map. The lookups return null
 * when nothing matches, and parseDateTime uses the date-time format from the settings.
 */
public class Parser {
    private ConfigParserSettings m_Settings;
    private Map<String, Map<String, Map<String, String>>> m_Data =
            new LinkedHashMap<String, Map<String, Map<String, String>>>();

    public Parser(ConfigParserSettings settings) {
        m_Settings = settings;
    }

    public Map<String, Map<String, Map<String, String>>> getData() {
        return m_Data;
    }

    public void setDataMap(Map<String, Map<String, Map<String, String>>> data) {
        m_Data = new LinkedHashMap<String, Map<String, Map<String, String>>>();
        addData(data);
    }

    public void addParserData(Parser parser) {
        addData(parser.getData());
    }

    private void addData(Map<String, Map<String, Map<String, String>>> data) {
        for (Map.Entry<String, Map<String, Map<String, String>>> record : data.entrySet()) {
            for (Map.Entry<String, Map<String, String>> row : record.getValue().entrySet()) {
                getRow(record.getKey(), row.getKey()).putAll(row.getValue());
            }
        }
    }

    private Map<String, String> getRow(String record, String primaryKey) {
        return m_Data.computeIfAbsent(record, k -> new LinkedHashMap<String, Map<String, String>>())
                .computeIfAbsent(primaryKey, k -> new LinkedHashMap<String, String>());
    }

    public void removeAllData() {
        m_Data.clear();
    }

    public String[] getNamesOfActiveRecords() {
        return m_Data.isEmpty() ? null : m_Data.keySet().toArray(new String[0]);
    }

    public String[] getNamesOfPrimaryKeys(String record) {
        Map<String, Map<String, String>> rows = m_Data.get(record);
        return rows == null ? null : rows.keySet().toArray(new String[0]);
    }

    /**
     * Every row holding the field; null when none does.
     */
    public DataPath[] getValueForAllRecords(String field) {
        List<DataPath> dps = new ArrayList<DataPath>();
        for (Map.Entry<String, Map<String, Map<String, String>>> record : m_Data.entrySet()) {
            for (Map.Entry<String, Map<String, String>> row : record.getValue().entrySet()) {
                if (row.getValue().containsKey(field)) {
                    dps.add(new DataPath(record.getKey(), row.getValue().get(field)));
                }
            }
        }
        return dps.isEmpty() ? null : dps.toArray(new DataPath[0]);
    }

    /**
     * The first non-null value of the field in the record, or in any record when record is null.
     */
    public DataPath getValueOfFirstNonNull(String record, String field) {
        DataPath[] dps = getValueForAllRecords(field);
        for (int x = 0; dps != null && x < dps.length; x++) {
            if ((record == null || record.equals(dps[x].m_Record)) && dps[x].getValue() != null) {
                return dps[x];
            }
        }
        return null;
    }

    /**
     * Sets the field's value in the row; the stand-in does not use the agent's two flags.
     */
    public void updateValue(String record, String primaryKey, String field, String value,
            boolean flag1, boolean flag2) {
        getRow(record, primaryKey).put(field, value);
    }

    public Date parseDateTime(String dateTime) throws ParseException {
        return new SimpleDateFormat(m_Settings.getDateTimeFormat()).parse(dateTime);
    }

    public ConfigParserSettings getConfigParserSettings() {
        return m_Settings;
    }
}
