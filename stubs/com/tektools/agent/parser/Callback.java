/*
 * Stand-in for the agent's framework: names one source of parsed data and the owner told of it.
 */
package com.tektools.agent.parser;

import java.util.ArrayList;
import java.util.List;

public class Callback {
    GenericParserCallback m_Owner;
    List<DataHandler> m_DataHandlers = new ArrayList<DataHandler>();
    private String m_Name;

    public Callback(GenericParserCallback owner, String name) {
        m_Owner = owner;
        m_Name = name;
    }

    public String getName() {
        return m_Name;
    }

    public String getFullName() {
        return m_Owner.getClass().getPackage().getName() + "/" + m_Name;
    }
}
