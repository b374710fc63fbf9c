/*
 * Checks option parsing and the fields JvmDetails derives, without starting any JVM. Failed parses
 * are read through the message of the RuntimeException they throw.
 */
package com.newrelic.agent.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.newrelic.agent.discovery.internal.AttachOptionsImpl;
import java.util.Map;
import org.apache.commons.cli.DefaultParser;
import org.junit.jupiter.api.Test;

class DiscoveryRulesTest {

    /**
     * Parses the arguments with the tool's own option set and returns the message of the
     * RuntimeException it must throw.
     */
    private static String apmFailure(String... args) {
        return assertThrows(RuntimeException.class,
                () -> AttachOptionsImpl.of(new DefaultParser().parse(AttachOptionsImpl.getCommandLineOptions(), args)))
                .getMessage();
    }

    @Test
    void apmNeedsLicenseAppNameAndRegion() {
        // Each call leaves out one of the three required options, and each must name the one
        // missing.
        assertEquals("The apm option requires a license key", apmFailure("-apm", "1", "-appName", "a", "-region", "eu"));
        assertEquals("The apm option requires an app name", apmFailure("-apm", "1", "-license", "k", "-region", "eu"));
        assertEquals("The apm option requires a reporting region", apmFailure("-apm", "1", "-license", "k", "-appName", "a"));
    }

    /**
     * Only the VM version and JVM arguments vary; the rest are fixed values.
     */
    private static Map<String, Object> details(String vmVersion, String jvmArgs) {
        return JvmDetails.of("1", "Main", vmVersion, "Main", "Main", "", jvmArgs, "", true).asMap();
    }

    @Test
    void jmxSettingsComeFromTheJvmArguments() {
        // The ssl value TRUE is read as true regardless of case, and the port is parsed to a
        // number.
        Map<String, Object> jmx = details("17.0.1", "-Dcom.sun.management.jmxremote.port=9010 "
                + "-Dcom.sun.management.jmxremote.ssl=TRUE -Dcom.sun.management.jmxremote.authenticate=false");
        assertEquals(true, jmx.get("jmx"));
        assertEquals(9010, jmx.get("jmxPort"));
        assertEquals(true, jmx.get("jmxSsl"));
        assertEquals(false, jmx.get("jmxAuth"));
        // JMX enabled without a port reports -1; without jmxremote the port key is absent.
        assertEquals(-1, details("17.0.1", "-Dcom.sun.management.jmxremote").get("jmxPort"));
        Map<String, Object> none = details("17.0.1", "-Xmx1g");
        assertEquals(false, none.get("jmx"));
        assertFalse(none.containsKey("jmxPort"));
    }

    @Test
    void theAgentJarIsTheFirstJavaagentPath() {
        // The first -javaagent path wins, wherever it appears among the arguments.
        assertEquals("/opt/a.jar", details("17.0.1", "-javaagent:/opt/a.jar -javaagent:/opt/b.jar -Xmx1g").get("agentJar"));
        assertFalse(details("17.0.1", "-Xmx1g").containsKey("agentJar"));
        assertEquals("/opt/c.jar", details("17.0.1", "-Xmx1g -javaagent:/opt/c.jar").get("agentJar"));
    }

    @Test
    void jfrNeedsJava8Update262OrJava11AndLater() {
        // Java 8 versions take the form 25.N, and JFR needs N of 262 or more; 9 and 10 are false
        // and 11 onward is true. 25.0.1+8-LTS is a modern version, so parsing must not read it as
        // Java 8.
        assertEquals(false, details("25.261-b01", "").get("jfr"));
        assertEquals(true, details("25.262-b10", "").get("jfr"));
        assertEquals(false, details("10.0.2+13", "").get("jfr"));
        assertEquals(true, details("11.0.2+9", "").get("jfr"));
        assertEquals(true, details("17.0.15+6-Debian-1deb12u1", "").get("jfr"));
        assertEquals(false, details("9.0.4+11", "").get("jfr"));
        assertEquals(true, details("25.0.1+8-LTS", "").get("jfr"));
    }
}
