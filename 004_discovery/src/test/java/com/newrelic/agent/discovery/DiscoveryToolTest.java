/*
 * Runs the tool's Main in separate JVMs, with this test's classpath and agent jar property, and
 * parses the JSON each run prints. The target is a Sleeper process started once before all tests
 * and destroyed after them. Each test checks one command's output, and the run fails if the
 * command exits non-zero. The auto-mode test needs Linux and the right to create pid and mount
 * namespaces.
 */
package com.newrelic.agent.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each command run as a user runs it: the tool's Main in its own JVM, against a JVM this test starts.
 */
class DiscoveryToolTest {
    /**
     * Child JVMs use the same Java installation as the test.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static final String CP = System.getProperty("java.class.path");
    private static final String AGENT_JAR = "-Ddiscovery.agent.jar=" + System.getProperty("discovery.agent.jar");
    private static Process target;
    private static String pid;

    /** The target JVM. */
    public static class Sleeper {
        public static void main(String[] args) throws InterruptedException {
            System.out.println("ready");
            Thread.sleep(120_000);
        }
    }

    @BeforeAll
    static void startTarget() throws Exception {
        // Disabling SSL lets the list test expect jmxSsl false, and the argument one shows up in
        // the display name.
        target = new ProcessBuilder(JAVA, "-Dcom.sun.management.jmxremote.ssl=false", "-cp", CP, Sleeper.class.getName(), "one")
                .start();
        // Blocks until Sleeper prints ready, so the target is up before any tool attaches to it.
        new BufferedReader(new InputStreamReader(target.getInputStream())).readLine();
        pid = String.valueOf(target.pid());
    }

    @AfterAll
    static void stopTarget() {
        target.destroy();
    }

    /**
     * Returns the exit code, stdout and stderr, in that order.
     */
    private static String[] run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        String out = new String(process.getInputStream().readAllBytes());
        String err = new String(process.getErrorStream().readAllBytes());
        return new String[] {String.valueOf(process.waitFor()), out, err};
    }

    private static List<String> tool(String... args) {
        List<String> command = new ArrayList<>(List.of(JAVA, AGENT_JAR, "-cp", CP, Main.class.getName()));
        command.addAll(List.of(args));
        return command;
    }

    private static Object json(String... args) throws Exception {
        String[] result = run(tool(args));
        // A non-zero exit fails the test with stderr as the message.
        assertEquals("0", result[0], result[2]);
        return new JSONParser().parse(result[1]);
    }

    /**
     * Requires success true, and each expected text must appear in the printed messages.
     */
    private static void assertAttached(Object output, String... expected) {
        Map<?, ?> result = (Map<?, ?>) output;
        assertEquals(true, result.get("success"), result.toString());
        String messages = result.get("messages").toString();
        Stream.of(expected).forEach(text -> assertTrue(messages.contains(text), messages));
    }

    @Test
    void listShowsTheTargetFromItsOwnProperties() throws Exception {
        // Other JVMs may be listed too, so the target is picked out by its procID.
        Map<?, ?> found = ((List<?>) json("-list")).stream().map(Map.class::cast)
                .filter(vm -> pid.equals(vm.get("procID"))).findFirst().orElseThrow();
        assertEquals(Sleeper.class.getName(), found.get("mainClass"));
        assertEquals(true, found.get("jmx"));
        assertEquals(false, found.get("jmxSsl"));
        assertEquals(true, found.get("apm"));
    }

    @Test
    void introspectConfirmsJfrOnTheTarget() throws Exception {
        // The runId passed in must come back in the output.
        Map<?, ?> details = (Map<?, ?>) json("-introspect", pid, "-runId", "run-7");
        assertEquals(Sleeper.class.getName() + " one", details.get("displayName"));
        assertEquals(System.getProperty("java.vm.version"), details.get("vmVersion"));
        assertEquals(true, details.get("jfr"));
        assertEquals("run-7", details.get("runId"));
    }

    @Test
    void apmAttachesTheAgentWithItsArguments() throws Exception {
        // The license is reported only by its length: abc123 gives 6 characters.
        assertAttached(json("-apm", pid, "-license", "abc123", "-appName", "Shop", "-region", "eu"),
                "started as APM in process " + pid + ": appName=Shop, region=eu, license key of 6 characters");
    }

    @Test
    void jfrAttachesTheJfrAgentWithTheLicense() throws Exception {
        assertAttached(json("-jfr", pid, "-license", "abc123"),
                "started as JFR in process " + pid, "license key of 6 characters", "JFR recording");
    }

    @Test
    void jfrdStartsTheDaemonOnTheTarget() throws Exception {
        assertAttached(json("-jfrd", pid), "started as JFRD in process " + pid, "JFR recording");
    }

    /** The auto modes need a single JVM, as in a container: a pid and perf-data namespace of their own. */
    @Test
    void autoModesAttachTheOnlyJvmOfAContainer(@TempDir Path dir) throws Exception {
        // Inside new pid and mount namespaces, a tmpfs over the hsperfdata folder hides the host's
        // JVMs. A Sleeper is started and awaited for up to 60 seconds, then apmAuto and jfrAuto
        // run in turn, and kill $! stops the Sleeper.
        String perfData = "/tmp/hsperfdata_" + System.getProperty("user.name");
        String ready = dir.resolve("ready").toString();
        String script = "mkdir -p " + perfData + " && mount -t tmpfs -o mode=700 tmpfs " + perfData
                + " && { " + JAVA + " -cp " + CP + " '" + Sleeper.class.getName() + "' > " + ready + " & }"
                + " && timeout 60 sh -c 'until grep -q ready " + ready + "; do sleep 0.1; done'; "
                + String.join(" ", tool("-apmAuto", "-license", "abc123", "-appName", "Shop", "-region", "eu"))
                + "; " + String.join(" ", tool("-jfrAuto", "-license", "abc123")) + "; kill $!; wait";
        String[] result = run(List.of("unshare", "--fork", "--pid", "--mount-proc", "--mount", "sh", "-c", script));
        String[] lines = result[1].split("\n");
        // Each tool run prints one JSON line, so both runs together give exactly two lines.
        assertEquals(2, lines.length, result[1] + result[2]);
        assertAttached(new JSONParser().parse(lines[0]), "started as APM", "appName=Shop, region=eu");
        assertAttached(new JSONParser().parse(lines[1]), "started as JFR", "JFR recording");
    }

    @Test
    void agentVersionIsTheBundledJarsManifestVersion() throws Exception {
        // The version is the Implementation-Version from the agent jar's manifest.
        assertEquals(Map.of("version", "1.0"), json("-agentVersion"));
    }

    @Test
    void noOrAWrongOptionPrintsUsageAndExits() throws Exception {
        String[] none = run(tool());
        // Running with no option exits with status 255 and prints a message followed by usage on
        // stderr.
        assertEquals("255", none[0]);
        assertTrue(none[2].startsWith("No valid option found. Exiting"), none[2]);
        assertTrue(none[2].contains("usage: "), none[2]);
        String[] wrong = run(tool("-bogus"));
        // An unknown option exits with status 1, prints usage on stderr and writes nothing to
        // stdout.
        assertEquals("1", wrong[0]);
        assertTrue(wrong[2].startsWith("usage: "), wrong[2]);
        assertEquals("", wrong[1]);
    }
}
