/*
 * Tests the Sar module end to end by giving it shell commands through module.properties and
 * checking what it publishes and what it logs. Each test calls moduleDir to build a module
 * directory, then start, which sets the system properties, constructs Sar, subscribes a Collector
 * and starts it. The root-logger appender copies ERROR events into m_Errors, and errors() counts
 * them. Every Sar that is started goes into m_Sars, so stopModules can stop it after the test,
 * whether the test passed or failed.
 */
package mod.sys.perf.sar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tektools.agent.parser.Callback;
import com.tektools.agent.parser.ConfigParserSettings;
import com.tektools.kernel.Module;
import com.tektools.utils.UnsupportedPlatformException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the module as the agent does: set agent.os and module.dir, construct Sar, subscribe a
 * Module, start, stop. The commands print small recorded output of this machine's LC_ALL=C sar.
 */
public class SarTest {
    /**
     * Gives each test fresh directories, so pid files and the copied outputs of one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    /**
     * This list is synchronized because the appender may run on command threads while the test
     * reads it. errors() also locks the list while it iterates.
     */
    private List<String> m_Errors = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every Sar that start creates is kept here, so stopModules can end its commands even after a
     * failed assertion.
     */
    private List<Sar> m_Sars = new ArrayList<Sar>();
    private AppenderSkeleton m_Appender = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            // Only ERROR and above are counted, so warnings from the module cannot change the
            // counts that errors() returns.
            if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
                // The throwable's toString is appended after the message. For example, a thrown
                // Exception adds "java.lang.Exception: ...", which errors("Exception: ...") can
                // then match.
                m_Errors.add(event.getRenderedMessage() + " " + (event.getThrowableInformation() == null
                        ? "" : event.getThrowableInformation().getThrowable()));
            }
        }

        public void close() {
        }

        // No layout is needed because append uses the rendered message directly.
        public boolean requiresLayout() {
            return false;
        }
    };

    /** Collects what the module publishes, in order. */
    private static class Collector extends Module {
        /**
         * m_Names and m_Data are parallel lists: index x of one matches index x of the other, both
         * kept in publish order.
         */
        private List<String> m_Names = new ArrayList<String>();
        private List<Map<String, Map<String, Map<String, String>>>> m_Data =
                new ArrayList<Map<String, Map<String, Map<String, String>>>>();

        /**
         * This method is synchronized because publishes can arrive from command threads while the
         * test calls get.
         */
        public synchronized void handlePublishedData(String publishAs,
                Map<String, Map<String, Map<String, String>>> data) {
            m_Names.add(publishAs);
            m_Data.add(data);
        }

        /**
         * get returns a new list, so a list the test already holds does not grow when later
         * publishes arrive.
         */
        synchronized List<Map<String, Map<String, Map<String, String>>>> get(String publishAs) {
            List<Map<String, Map<String, Map<String, String>>>> found =
                    new ArrayList<Map<String, Map<String, Map<String, String>>>>();
            for (int x = 0; x < m_Names.size(); x++) {
                if (m_Names.get(x).equals(publishAs)) {
                    found.add(m_Data.get(x));
                }
            }
            return found;
        }

        /** Waits up to 10 seconds for count publishes, then gives all that came. */
        List<Map<String, Map<String, Map<String, String>>>> waitFor(String publishAs, int count)
                throws InterruptedException {
            // The loop polls at most 100 times, 100 ms apart, which is about 10 seconds, and stops
            // as soon as count publishes have come. If fewer arrive, the caller's size assertion
            // reports the shortfall instead of the test hanging.
            for (int x = 0; x < 100 && get(publishAs).size() < count; x++) {
                Thread.sleep(100);
            }
            return get(publishAs);
        }
    }

    @Before
    public void addAppender() {
        // The appender goes on the root logger so that errors from any logger in the module are
        // caught.
        Logger.getRootLogger().addAppender(m_Appender);
    }

    @After
    public void stopModules() {
        for (Sar sar : m_Sars) {
            // Stopping each Sar here ends the commands that a test left running, before the
            // appender is removed.
            sar.stopGenericParserModule();
        }
        Logger.getRootLogger().removeAppender(m_Appender);
    }

    /** A module directory with the shipped settings, changed by name/value pairs (null removes). */
    private File moduleDir(String... settings) throws IOException {
        // Every call makes a new folder, so the several modules started in one test never share
        // files.
        File dir = m_Folder.newFolder();
        Properties props = new Properties();
        // The path is relative, so the tests must run from the project root.
        InputStream in = new FileInputStream("src/main/module/module.properties");
        props.load(in);
        in.close();
        // Settings come in name/value pairs. For example, ("sarMP.command", null) removes the
        // shipped sarMP.command, while ("interval", "7") sets interval to 7. An odd number of
        // arguments would throw at settings[x + 1].
        for (int x = 0; x < settings.length; x += 2) {
            if (settings[x + 1] == null) {
                props.remove(settings[x]);
            } else {
                props.setProperty(settings[x], settings[x + 1]);
            }
        }
        OutputStream out = new FileOutputStream(new File(dir, "module.properties"));
        props.store(out, null);
        out.close();
        // The recorded outputs sit next to module.properties, so commands such as "cat linux.txt
        // #" can find them in the module directory.
        for (String name : new String[] { "linux.txt", "sarmp.txt" }) {
            Files.copy(SarTest.class.getResourceAsStream(name), new File(dir, name).toPath());
        }
        return dir;
    }

    private Collector start(String os, File dir) throws Exception {
        // Both properties are set just before constructing, because the next start in the same
        // test overwrites them.
        System.setProperty("agent.os", os);
        System.setProperty("module.dir", dir.getPath());
        Sar sar = new Sar();
        m_Sars.add(sar);
        Collector collector = new Collector();
        // The Collector is subscribed before the start, so the first batches reach it.
        sar.getSubscribedModules().add(collector);
        sar.startGenericParserModule();
        return collector;
    }

    /**
     * This counts substring matches over every ERROR logged so far, including errors from other
     * modules started in the same test.
     */
    private int errors(String text) {
        int count = 0;
        synchronized (m_Errors) {
            for (String error : m_Errors) {
                count += error.contains(text) ? 1 : 0;
            }
        }
        return count;
    }

    /** The epoch time is the sar time of day, and not later than now nor a day before. */
    private static void assertSarTime(String sarTime, String epochMillis) {
        // The local time zone is used, as SimpleDateFormat does, so the time of day is compared as
        // sar printed it.
        long time = Long.parseLong(epochMillis);
        long now = System.currentTimeMillis();
        assertEquals(sarTime, new SimpleDateFormat("HH:mm:ss").format(new Date(time)));
        assertTrue("not later than now: " + new Date(time), time <= now);
        // Together the two bounds pin the date. For example, 23:59:59 read in the morning can only
        // be yesterday's time, because today's would be later than now.
        assertTrue("within a day: " + new Date(time), now - time < 24L * 3600 * 1000);
    }

    private static boolean isRunning(File pidFile) throws IOException {
        // The pid comes from the file that the test's shell command wrote with echo $!.
        String pid = new String(Files.readAllBytes(pidFile.toPath())).trim();
        try {
            String stat = new String(Files.readAllBytes(Paths.get("/proc", pid, "stat")));
            // A /proc stat line reads "pid (name) state ...". The name may itself contain ')', so
            // the state is taken two characters after the last ')'. A zombie ('Z') counts as ended
            // because it no longer runs.
            return stat.charAt(stat.lastIndexOf(')') + 2) != 'Z';
        } catch (NoSuchFileException e) {
            return false;
        }
    }

    @Test
    public void linuxJoinsDevWithEdevAndPublishesCpuWhenTheNextRoundStarts() throws Exception {
        // The trailing '#' turns whatever the module appends to the command into a shell comment,
        // so cat reads only linux.txt. The printf tests below show that two arguments are
        // appended.
        Collector c = start("Linux", moduleDir("sar.command", "cat linux.txt #"));
        List<Map<String, Map<String, Map<String, String>>>> net = c.waitFor("sarLinuxNet", 2);
        assertEquals(2, net.size());
        Map<String, Map<String, String>> ifaces = net.get(0).get("cmn_net_interface_name");
        assertEquals(Arrays.asList("lo", "eth0"), new ArrayList<String>(ifaces.keySet()));
        for (Map<String, String> iface : ifaces.values()) {
            assertEquals("0.00", iface.get("cmn_net_bytes_in_per_sec"));
            assertEquals("0.00", iface.get("cmn_net_packets_in_errors_per_sec"));
            assertSarTime("20:10:19", iface.get("time"));
        }
        List<Map<String, Map<String, Map<String, String>>>> cpu = c.get("sarLinuxCpu");
        // The output holds two rounds, and only the first round's CPU data is expected. The second
        // stays held until another round would start.
        assertEquals("only the first round is complete", 1, cpu.size());
        assertEquals(Arrays.asList("cmn_cpu_id", "runq-sz"), new ArrayList<String>(cpu.get(0).keySet()));
        assertEquals("99.50", cpu.get(0).get("cmn_cpu_id").get("all").get("%idle"));
        assertSarTime("20:10:19", cpu.get(0).get("runq-sz").get("0").get("time"));

        // BatchSar is never started. It is constructed with agent.os Linux and module.dir still
        // set by the start call above.
        BatchSar sar = new BatchSar();
        c = new Collector();
        sar.getSubscribedModules().add(c);
        // Three batches each hold a whole round, with %idle 1, 2 and 3. Each batch is expected to
        // publish the round before it, so 1 and 2 are published and 3 is held.
        for (String idle : new String[] { "1", "2", "3" }) {
            sar.handOn(idle);
        }
        cpu = c.get("sarLinuxCpu");
        assertEquals("a batch of several records is taken once a round", 2, cpu.size());
        for (int x = 0; x < 2; x++) {
            assertEquals(Arrays.asList("cmn_cpu_id", "runq-sz"), new ArrayList<String>(cpu.get(x).keySet()));
            assertEquals(Integer.toString(x + 1), cpu.get(x).get("cmn_cpu_id").get("all").get("%idle"));
        }
    }

    /** Hands batches on as the framework may, several records at once; the stand-in never does. */
    private static class BatchSar extends Sar {
        /**
         * This field initializer runs after Sar's constructor, so m_ParserMgr is already set. The
         * callback named "batch" has a parser but no command.
         */
        private Callback m_Cb = m_ParserMgr.createMockCallback(this,
                new ConfigParserSettings("", getSettings()), "batch");

        BatchSar() throws Exception {
        }

        void handOn(String idle) {
            Map<String, Map<String, Map<String, String>>> data =
                    new LinkedHashMap<String, Map<String, Map<String, String>>>();
            data.put("cmn_cpu_id", Collections.singletonMap("all", Collections.singletonMap("%idle", idle)));
            data.put("runq-sz", Collections.singletonMap("0", Collections.singletonMap("runq-sz", "0")));
            // setDataMap replaces the callback's data with this one batch, which holds both
            // records. The batch is then handed on as not finished.
            m_ParserMgr.getParser(m_Cb).setDataMap(data);
            handleParsedData(m_Cb, m_ParserMgr.getParser(m_Cb).getNamesOfActiveRecords(), false);
        }
    }

    @Test
    public void linuxEdevWithoutDevIsReportedAsAnError() throws Exception {
        // sed prints only from the line containing rxerr to the next blank line, so the module
        // gets the EDEV block with no DEV block before it.
        Collector c = start("Linux", moduleDir("sar.command", "sed -n '/rxerr/,/^$/p' linux.txt #"));
        assertTrue(errors("Exception: LinuxSar recieved eDev data, but no dev data found") > 0);
        assertEquals(0, c.get("sarLinuxNet").size());
    }

    @Test
    public void linuxStderrRunsLocalhostSarOnInvalidDataAndOtherwiseReportsAFailure() throws Exception {
        // This module writes "Invalid data" to stderr, which is expected to make the module run
        // localhostSar.command instead.
        Collector invalid = start("Linux", moduleDir("sar.command", "echo Invalid data >&2 #",
                "localhostSar.command", "cat linux.txt #"));
        // "cannot open" on stderr is expected to count as a plain failure, with no fallback to the
        // other command.
        Collector failed = start("Linux", moduleDir("sar.command", "echo cannot open >&2 #",
                "localhostSar.command", "cat linux.txt #"));
        assertEquals(2, invalid.waitFor("sarLinuxNet", 2).size());
        // A fixed wait lets the failed module publish anything it might, before the test asserts
        // that it published nothing.
        Thread.sleep(1000);
        assertEquals(0, failed.get("sarLinuxNet").size());
        // Exactly one such error is expected, naming the callback as package/name.
        assertEquals(1, errors("Exception: mod.sys.perf.sar/sar failed to execute"));
    }

    @Test
    public void sunOsPublishesEveryBatchAsSar() throws Exception {
        Collector c = start("SunOS", moduleDir("sar.command", "cat linux.txt #"));
        // Every one of the 8 batches in linux.txt is expected under "sar". Index 4 is the fifth
        // batch, recorded at 20:10:20.
        List<Map<String, Map<String, Map<String, String>>>> sar = c.waitFor("sar", 8);
        assertEquals(8, sar.size());
        assertEquals("100.00", sar.get(4).get("cmn_cpu_id").get("all").get("%idle"));
        assertSarTime("20:10:20", sar.get(4).get("cmn_cpu_id").get("all").get("time"));
    }

    @Test
    public void sarClampsTheIntervalAndTakesATimeLaterThanNowAsYesterdays() throws Exception {
        // printf fills its two %s with the appended arguments, so the row shows the freq and
        // interval that the module passed. The requested interval of 2000000000 is expected back
        // as 900000000.
        Collector c = start("SunOS", moduleDir("interval", "2000000000",
                "sar.command", "printf '00:00:00 CPU freq interval\\n23:59:59 all %s %s\\n'"));
        Map<String, String> row = c.waitFor("sar", 1).get(0).get("cmn_cpu_id").get("all");
        assertEquals("5", row.get("freq"));
        assertEquals("900000000", row.get("interval"));
        assertSarTime("23:59:59", row.get("time"));

        String params = "printf '00:00:00 CPU freq interval\\n00:00:00 all %s %s\\n'";
        // sarMP.interval applies only to the sarMP command. sar, which has no interval of its own
        // here, still gets 900000000.
        c = start("AIX", moduleDir("sarMP.interval", "7", "sar.command", params,
                "sarMP.command", params, "lscfg.command", "printf 'CPU\\n0\\n1\\n'"));
        assertEquals("7", c.waitFor("sarMP", 1).get(0).get("cmn_cpu_id").get("all").get("interval"));
        assertEquals("900000000", c.waitFor("sar", 1).get(0).get("cmn_cpu_id").get("all").get("interval"));
    }

    @Test
    public void aixRunsSarMpOnlyWithMoreThanOneCpuAndThrottlesEachCallback() throws Exception {
        // With a one-hour publish wait, each callback publishes once, and later batches within the
        // hour are dropped.
        String[] aix = { "sar.command", "cat linux.txt #", "sarMP.command", "cat sarmp.txt #",
                "sarPublishWaitTimeInSecs", "3600", "lscfg.command", "printf 'CPU\\n0\\n1\\n'" };
        Collector twoCpus = start("AIX", moduleDir(aix));
        // lscfg lists a single CPU here, so sarMP is expected never to publish.
        Collector oneCpu = start("AIX", moduleDir(aix[0], aix[1], aix[2], aix[3], aix[4], aix[5],
                "lscfg.command", "printf 'CPU\\n0\\n'"));
        // Leaving out aix[2] and aix[3] and removing the shipped sarMP.command makes creating the
        // sarMP callback fail. In that case not even sar publishes.
        Collector noSarMp = start("AIX", moduleDir(aix[0], aix[1], aix[4], aix[5], aix[6], aix[7],
                "sarMP.command", null));
        // A fixed wait is used because several checks expect nothing to arrive, which waitFor
        // could only confirm after 10 seconds.
        Thread.sleep(1000);
        // The keys are expected in the order of sarmp.txt: "all" first, then each CPU.
        assertEquals(Arrays.asList("all", "0", "1"), new ArrayList<String>(
                twoCpus.get("sarMP").get(0).get("cmn_cpu_id").keySet()));
        assertEquals("7 of sar's 8 batches come too soon", 1, twoCpus.get("sar").size());
        assertEquals(0, oneCpu.get("sarMP").size());
        assertEquals(1, oneCpu.get("sar").size());
        assertEquals(0, noSarMp.get("sar").size());
        assertTrue(errors("ParserNotFoundException: no sarMP.command") > 0);
    }

    @Test
    public void hpuxCountsCpusFromIoscan() throws Exception {
        Collector c = start("HP-UX", moduleDir("sar.command", "cat linux.txt #",
                "sarMP.command", "cat sarmp.txt #", "ioscan.command", "printf 'CPU\\n0\\n1\\n'"));
        assertEquals(1, c.waitFor("sarMP", 1).size());
        assertEquals(8, c.waitFor("sar", 8).size());

        // "true" prints no CPU lines, so sarMP is expected to stay unused while sar still
        // publishes all 8 batches.
        c = start("HP-UX", moduleDir("sar.command", "cat linux.txt #", "ioscan.command", "true"));
        assertEquals(8, c.waitFor("sar", 8).size());
        assertEquals(0, c.get("sarMP").size());
    }

    @Test
    public void anUnsupportedOsFailsConstruction() throws Exception {
        try {
            start("Windows", moduleDir());
            fail("constructed on Windows");
        } catch (UnsupportedPlatformException e) {
            // A single error is expected to be logged before the constructor throws.
            assertEquals(1, errors("Sar not gathering Sar data"));
        }
    }

    @Test
    public void saFilesGetMode755AndAFailedChmodStopsTheStart() throws Exception {
        File dir = moduleDir("sar.command", "cat linux.txt #");
        File sa1 = new File(dir, "sa1");
        File other = new File(dir, "other");
        for (File f : new File[] { sa1, other }) {
            // Both files start with rw------- so that a change of mode is visible.
            Files.createFile(f.toPath(), PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rw-------")));
        }
        assertEquals(8, start("SunOS", dir).waitFor("sar", 8).size());
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(sa1.toPath())));
        // Only sa1 is expected to change; the file named other keeps its mode.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(other.toPath())));

        dir = moduleDir("sar.command", "cat linux.txt #");
        File dangling = new File(dir, "sa_dangling");
        // A symlink to a missing file makes chmod fail. The module is then expected to publish
        // nothing and to log chmod's stderr together with the file path.
        Files.createSymbolicLink(dangling.toPath(), new File(dir, "missing").toPath());
        assertEquals(0, start("SunOS", dir).get("sar").size());
        assertTrue(errors("Exception: Sar chmod failed (chmod: cannot operate on dangling symlink")
                > 0);
        assertTrue(errors(") for " + dangling) > 0);
    }

    @Test
    public void stopEndsEveryCommandItStarted() throws Exception {
        // Each command starts a background sleep, records its pid, prints its data and then waits.
        // It keeps running until the module ends it.
        File dir = moduleDir("sar.command", "sleep 60 & echo $! > sar.pid; cat linux.txt; wait #",
                "sarMP.command", "sleep 60 & echo $! > sarMP.pid; cat sarmp.txt; wait #",
                "lscfg.command", "printf 'CPU\\n0\\n1\\n'");
        start("AIX", dir);
        File[] pidFiles = { new File(dir, "sar.pid"), new File(dir, "sarMP.pid") };
        for (File pidFile : pidFiles) {
            // The commands are expected to have printed by the time start returns, so both pid
            // files exist and their sleeps are alive.
            assertTrue(isRunning(pidFile));
        }
        m_Sars.get(0).stopGenericParserModule();
        // The 500 ms wait gives the processes time to die. The sleeps are separate children of the
        // shells, so this checks that those children end too.
        Thread.sleep(500);
        for (File pidFile : pidFiles) {
            assertFalse(isRunning(pidFile));
        }
    }
}
