/*
 * Stand-in for the agent's framework: a module's settings, as loaded from its module.properties.
 */
package com.tektools.kernel;

import java.util.Properties;

public class ModuleSettings extends Properties {
    /**
     * Gives the named integer, def when absent, kept within min..max; the stand-in does not use
     * the agent's flag.
     */
    public int getInteger(int min, int max, int def, String name, boolean flag) {
        String value = getProperty(name);
        int retVal = value == null ? def : Integer.parseInt(value.trim());
        return Math.max(min, Math.min(max, retVal));
    }
}
