/*
 * Stand-in for the agent's framework: OS checks and chmod, run for real on this machine.
 */
package com.tektools.utils.os;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class OSUtils {
    /**
     * True when the OS name, lower-cased with everything but letters dropped, starts with type.
     * The system property agent.os, when set, stands for the OS name, since the JVM refuses to
     * start processes when os.name itself names HP-UX or SunOS.
     */
    public static boolean isOSType(String type) {
        String osName = System.getProperty("agent.os", System.getProperty("os.name"));
        return osName.toLowerCase().replaceAll("[^a-z]", "").startsWith(type);
    }

    public static void chmod(String path, String mode) throws Exception {
        Process p = new ProcessBuilder(new String[] { "chmod", mode, path })
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        if (p.waitFor() != 0) {
            throw new Exception(out.toString().trim());
        }
    }
}
