/*
 * Builds an immutable snapshot of one JVM from its pid, version and argument strings, and turns it
 * into a flat attribute map. The static factory of scans jvmArgs for a -javaagent path and, when
 * any jmxremote property is present, for the JMX port, SSL and authentication settings. It also
 * reads vmVersion to decide JFR capability. with returns a copy whose JFR flag is replaced, and
 * asMap is the output form, keyed by short attribute names.
 */
package com.newrelic.agent.discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JvmDetails {
    private final String pid;
    private final String displayName;
    private final String vmVersion;
    private final String commandLine;
    private final String mainClass;
    private final String mainArgs;
    private final String jvmArgs;
    private final String jvmFlags;
    private final String agentJar;
    private final boolean isAttachable;
    private final boolean isJfrCapable;
    private final JmxDetails jmxDetails;

    /**
     * Matched with find, so any property that starts with this prefix, such as the .port one,
     * counts as JMX being enabled.
     */
    private static final Pattern JMX_PRESENT = Pattern.compile("-Dcom\\.sun\\.management\\.jmxremote");

    // If we are running on Java 8, we need at least Java 8 Update 262 (8u262).
    // The Java 8 VM version looks like "25.275-b01", so the minor part is the update number.
    // Java 25's "25.0.1+8" has no dash after the minor part and is not taken for Java 8.
    private static final Pattern JAVA8_VERSION = Pattern.compile("^25\\.(\\d+)-");
    /**
     * Example: "25.275-b01" gives update 275, which is at least 262, so it is JFR capable;
     * "25.252-b09" gives 252 and is not.
     */
    private static final int JAVA8_MINOR_VERSION = 262; // 8u262
    /**
     * Needs a two-digit major and a second dot: "11.0.2" gives 11, while a one-digit major such as
     * "9.0.4" and Java 7's "24.80-b11" do not match.
     */
    private static final Pattern JAVA11_VERSION = Pattern.compile("^(\\d\\d)\\.\\d+\\."); // eg "11.0.2"
    /**
     * Any two-digit major at or above this passes, so "17.0.1+12" and Java 25's "25.0.1+8" are JFR
     * capable, while "10.0.2" gives 10 and is not.
     */
    private static final int JFR_OPENJDK_VERSION = 11;

    /**
     * Captures the path up to the next whitespace character or the end of the arguments.
     */
    private static final Pattern JAVA_AGENT = Pattern.compile("-javaagent:([^\\s]+)");

    /**
     * Private, so instances come only from of or with; every field is final, so a JvmDetails never
     * changes after construction.
     */
    private JvmDetails(String pid, String displayName, String vmVersion, String commandLine,
                       String mainClass, String mainArgs, String jvmArgs, String jvmFlags, String agentJar,
                       boolean isAttachable, boolean isJfrCapable, JmxDetails jmxDetails) {
        this.pid = pid;
        this.displayName = displayName;
        this.vmVersion = vmVersion;
        this.commandLine = commandLine;
        this.mainClass = mainClass;
        this.mainArgs = mainArgs;
        this.jvmArgs = jvmArgs;
        this.jvmFlags = jvmFlags;
        this.isAttachable = isAttachable;
        this.isJfrCapable = isJfrCapable;
        this.jmxDetails = jmxDetails;
        this.agentJar = agentJar;
    }

    /**
     * jmxDetails stays null unless jvmArgs contains a jmxremote property, and agentJar and JFR
     * capability are derived here rather than passed in. jvmArgs and vmVersion must be non-null,
     * because they go straight into regex matchers.
     */
    public static JvmDetails of(String id, String displayName, String vmVersion, String commandLine,
                                String mainClass, String mainArgs, String jvmArgs, String jvmFlags,
                                boolean isAttachable) {
        JmxDetails jmxDetails = null;
        if (JMX_PRESENT.asPredicate().test(jvmArgs)) {
            jmxDetails = JmxDetails.of(jvmArgs);
        }

        return new JvmDetails(id, displayName, vmVersion, commandLine, mainClass, mainArgs, jvmArgs,
                jvmFlags, determineAgentJar(jvmArgs), isAttachable, determineJfrCapable(vmVersion), jmxDetails);
    }

    /**
     * Copies every other field, including the already derived agentJar and jmxDetails, so nothing
     * is parsed again and the receiver is left unchanged.
     */
    public JvmDetails with(boolean isJfrCapable) {
        return new JvmDetails(pid, displayName, vmVersion, commandLine, mainClass, mainArgs, jvmArgs,
                jvmFlags, agentJar, isAttachable, isJfrCapable, jmxDetails);
    }

    /**
     * Only the first -javaagent occurrence is returned; when there is none the result is the empty
     * string, which asMap treats as no agent.
     */
    private static String determineAgentJar(String jvmArgs) {
        Matcher matcher = JAVA_AGENT.matcher(jvmArgs);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "";
    }

    /**
     * The Java 8 pattern is tried first and, once it matches, decides alone: "25.252-b09" fails
     * the update check and returns false without trying the two-digit pattern. Anything that
     * matches neither pattern, such as "9.0.4", is not JFR capable.
     */
    private static boolean determineJfrCapable(String vmVersion) {
        Matcher matcher = JAVA8_VERSION.matcher(vmVersion);
        if (matcher.find()) {
            // A run of digits too long for an int makes parseInt throw NumberFormatException,
            // which propagates out of of.
            int minor = Integer.parseInt(matcher.group(1));
            if (minor >= JAVA8_MINOR_VERSION) {
                return true;
            }
        } else {
            matcher = JAVA11_VERSION.matcher(vmVersion);
            if (matcher.find()) {
                int major = Integer.parseInt(matcher.group(1));
                if (major >= JFR_OPENJDK_VERSION) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Holds the JMX connection settings read from the -Dcom.sun.management.jmxremote.* system
     * properties in the JVM arguments.
     */
    public static class JmxDetails {
        private final int port;
        private final boolean ssl;
        private final boolean authenticated;

        private static final Pattern JMX_PORT = Pattern.compile("-Dcom\\.sun\\.management\\.jmxremote\\.port=(\\d+)");
        /**
         * \w+ captures the whole word value after the equals sign, for example true or false.
         */
        private static final Pattern JMX_SSL = Pattern.compile("-Dcom\\.sun\\.management\\.jmxremote\\.ssl=(\\w+)");
        private static final Pattern JMX_AUTH = Pattern.compile("-Dcom\\.sun\\.management\\.jmxremote\\.authenticate=(\\w+)");

        public JmxDetails(int jmxPort, boolean jmxSsl, boolean jmxAuth) {
            port = jmxPort;
            ssl = jmxSsl;
            authenticated = jmxAuth;
        }

        public int getPort() {
            return port;
        }

        public boolean isSsl() {
            return ssl;
        }

        public boolean isAuthenticated() {
            return authenticated;
        }

        @Override
        public String toString() {
            return "JmxDetails{" +
                    "port=" + port +
                    ", ssl=" + ssl +
                    ", authenticated=" + authenticated +
                    '}';
        }

        /**
         * Each setting keeps its default when its property is absent: port -1, SSL and
         * authentication false. Boolean.parseBoolean yields true only for "true" in any letter
         * case, so a value like "yes" reads as false. Only the first match of each property is
         * used.
         */
        public static JmxDetails of(String jvmArgs) {
            int port = -1; boolean jmxAuth = false; boolean jmxSsl = false;
            Matcher matcher = JMX_PORT.matcher(jvmArgs);
            if (matcher.find()) {
                port = Integer.parseInt(matcher.group(1));
            }

            matcher = JMX_AUTH.matcher(jvmArgs);
            if (matcher.find()) {
                jmxAuth = Boolean.parseBoolean(matcher.group(1));
            }

            matcher = JMX_SSL.matcher(jvmArgs);
            if (matcher.find()) {
                jmxSsl = Boolean.parseBoolean(matcher.group(1));
            }

            return new JmxDetails(port, jmxSsl, jmxAuth);
        }
    }

    public String getPid() {
        return pid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVmVersion() {
        return vmVersion;
    }

    public boolean isAttachable() {
        return isAttachable;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public String getMainClass() {
        return mainClass;
    }

    public String getMainArgs() {
        return mainArgs;
    }

    public String getJvmArgs() {
        return jvmArgs;
    }

    public String getJvmFlags() {
        return jvmFlags;
    }

    public String getAgentJar() {
        return agentJar;
    }

    public JmxDetails getJmxDetails() {
        return jmxDetails;
    }

    public boolean isJfrCapable() {
        return isJfrCapable;
    }

    @Override
    public String toString() {
        return "JvmDetails{" +
                "pid='" + pid + '\'' +
                ", displayName='" + displayName + '\'' +
                ", vmVersion='" + vmVersion + '\'' +
                ", commandLine='" + commandLine + '\'' +
                ", mainClass='" + mainClass + '\'' +
                ", mainArgs='" + mainArgs + '\'' +
                ", jvmArgs='" + jvmArgs + '\'' +
                ", jvmFlags='" + jvmFlags + '\'' +
                ", agentJar='" + agentJar + '\'' +
                ", isAttachable=" + isAttachable +
                ", isJfrCapable=" + isJfrCapable +
                ", jmxDetails=" + jmxDetails +
                '}';
    }

    /**
     * Builds a new mutable HashMap on each call. "jmx" is always present, while jmxPort, jmxSsl
     * and jmxAuth appear only when JMX was detected, and agentJar only when a non-empty path was
     * found. commandLine, mainArgs, jvmArgs and jvmFlags are not included.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> attribs = new HashMap<>();
        attribs.put("procID", pid);

        attribs.put("displayName", displayName);
        attribs.put("vmVersion", vmVersion);
        attribs.put("mainClass", mainClass);
        attribs.put("jfr", isJfrCapable);
        attribs.put("apm", isAttachable);

        if (jmxDetails == null) {
            attribs.put("jmx", false);
        } else {
            attribs.put("jmxPort", jmxDetails.getPort());
            attribs.put("jmxSsl", jmxDetails.isSsl());
            attribs.put("jmxAuth", jmxDetails.isAuthenticated());
            attribs.put("jmx", true);
        }

        if (agentJar != null && !agentJar.equals("")) {
            attribs.put("agentJar", agentJar);
        }

        return attribs;
    }
}
