/*
 * Converts a parsed commons-cli command line into the attach options the discovery tool runs with,
 * and defines the options and usage text that Main uses to parse and to report errors. of picks
 * one action by testing options in a fixed order and checks the companion options that action
 * needs. It throws RuntimeException or exits the process when input is missing or no action option
 * is present. The getters then return stored or fixed values: JSON output is always on and verbose
 * always off.
 */
package com.newrelic.agent.discovery.internal;

import com.newrelic.agent.discovery.Action;
import com.newrelic.agent.discovery.AttachOptions;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class AttachOptionsImpl implements AttachOptions {

    /**
     * Each name serves both as the flag registered in getCommandLineOptions and as the key that of
     * looks up, so the two must stay in sync.
     */
    static final String INTROSPECT_PID = "introspect";
    static final String LIST_OPTION = "list";
    static final String APM_AGENT_PID = "apm";
    static final String APM_AGENT_AUTO = "apmAuto";
    static final String JFR_AGENT_PID = "jfr";
    static final String JFR_AGENT_AUTO = "jfrAuto";
    static final String JFR_DAEMON_PID = "jfrd";
    static final String LICENSE_KEY = "license";
    static final String REGION = "region";
    static final String APP_NAME = "appName";
    static final String RUN_ID = "runId";
    static final String AGENT_VERSION_OPTION = "agentVersion";

    private final String pid;
    /**
     * Created once per instance; getSerializer returns this same object on every call.
     */
    private final JsonSerializer jsonSerializer = new AgentArgsSerializer();
    private final String licenseKey;
    private final String region;
    private final Action action;
    private final String runId;
    private String appName;

    private AttachOptionsImpl(
        String pid,
        String licenseKey,
        String appName,
        Action action,
        String runId,
        String region) {
        this.pid = pid;
        this.licenseKey = licenseKey;
        this.region = region;
        this.appName = appName;
        this.action = action;
        this.runId = runId;
    }

    /**
     * Options are tested in this order: list, agentVersion, introspect, apm, apmAuto, jfrd, jfr,
     * jfrAuto, and the first one present decides the action. For example, "-list -apm 123" gives
     * LIST and the apm arguments are ignored. pid stays the empty string for LIST and
     * AGENT_VERSION. Companion options are only checked for presence here and their values are
     * read once at the end, so license, region, appName and runId are kept whenever they are
     * given, even for actions that do not require them.
     */
    public static AttachOptionsImpl of(CommandLine cmd) {
        String pid = "";
        Action action = null;
        if (cmd.hasOption(LIST_OPTION)) {
            action = Action.LIST;
        } else if (cmd.hasOption(AGENT_VERSION_OPTION)) {
            action = Action.AGENT_VERSION;
        } else if (cmd.hasOption(INTROSPECT_PID)) {
            // getOptionValues returns null when the option carries no value; only the first value
            // is used as the pid.
            String[] args = cmd.getOptionValues(INTROSPECT_PID);
            if (args == null) {
                throw new RuntimeException("The introspect option requires a process id");
            }
            pid = args[0];
            action = Action.INTROSPECT;
        } else if (cmd.hasOption(APM_AGENT_PID)) {
            String[] args = cmd.getOptionValues(APM_AGENT_PID);
            if (args == null) {
                throw new RuntimeException("The apm option requires a process id");
            }
            pid = args[0];

            // The apm action requires license, appName and region, checked in that order, and each
            // missing one throws with its own message.
            args = cmd.getOptionValues(LICENSE_KEY);
            if (args == null) {
                throw new RuntimeException("The apm option requires a license key");
            }

            args = cmd.getOptionValues(APP_NAME);
            if (args == null) {
                throw new RuntimeException("The apm option requires an app name");
            }

            args = cmd.getOptionValues(REGION);
            if (args == null) {
                throw new RuntimeException("The apm option requires a reporting region");
            }
            action = Action.APM;
        } else if (cmd.hasOption(APM_AGENT_AUTO)) {
            // Auto mode builds its own Discovery just to list candidate pids, so the JVM list is
            // taken while options are still being parsed, before Main creates the Discovery that
            // runs the action.
            Discovery discovery = new Discovery();
            List<String> pids = discovery.listJavaProcesses(false);
            // No JVM or more than one is ambiguous, so auto mode refuses to pick one.
            if (pids.size() != 1) {
                throw new RuntimeException("The apmAuto option can only be used in environments with a single JVM (e.g. containers)");
            }
            pid = pids.get(0);

            String[] args = cmd.getOptionValues(LICENSE_KEY);
            if (args == null) {
                throw new RuntimeException("The apmAuto option requires a license key");
            }

            args = cmd.getOptionValues(APP_NAME);
            if (args == null) {
                throw new RuntimeException("The apmAuto option requires an app name");
            }

            args = cmd.getOptionValues(REGION);
            if (args == null) {
                throw new RuntimeException("The apmAuto option requires a reporting region");
            }
            action = Action.APM;
        } else if (cmd.hasOption(JFR_DAEMON_PID)) {
            String[] args = cmd.getOptionValues(JFR_DAEMON_PID);
            if (args == null) {
                throw new RuntimeException("The jfrd option requires a process id");
            }
            pid = args[0];
            action = Action.JFRD;
        } else if (cmd.hasOption(JFR_AGENT_PID)) {
            String[] args = cmd.getOptionValues(JFR_AGENT_PID);
            if (args == null) {
                throw new RuntimeException("The jfr option requires a process id");
            }
            pid = args[0];
            // Unlike apm, jfr requires only a license key; appName and region are optional and
            // read as null when absent.
            args = cmd.getOptionValues(LICENSE_KEY);
            if (args == null) {
                throw new RuntimeException("The jfr option requires a license key");
            }
            action = Action.JFR;
        } else if (cmd.hasOption(JFR_AGENT_AUTO)) {
            // Follows the same single-JVM rule as apmAuto, but ends in the JFR action rather than
            // APM.
            Discovery discovery = new Discovery();
            List<String> pids = discovery.listJavaProcesses(false);
            if (pids.size() != 1) {
                throw new RuntimeException("The jfrAuto option can only be used in environments with a single JVM (e.g. containers)");
            }
            pid = pids.get(0);

            String[] args = cmd.getOptionValues(LICENSE_KEY);
            if (args == null) {
                throw new RuntimeException("The jfrAuto option requires a license key");
            }
            action = Action.JFR;
        } else {
            // Reached when no action option was given, for example only -license. Usage goes to
            // stderr and the process exits with status -1, so the code below runs only with a
            // non-null action.
            System.err.println("No valid option found. Exiting");
            AttachOptionsImpl.usage(System.err);
            System.exit(-1);
        }

        // getOptionValue returns the first value, or null when the option is absent, which matches
        // the null-if-not-given contract of AttachOptions.
        String licenseKey = cmd.getOptionValue(LICENSE_KEY);
        String region = cmd.getOptionValue(REGION);
        String appName = cmd.getOptionValue(APP_NAME);
        String runId = cmd.getOptionValue(RUN_ID);

        return new AttachOptionsImpl(pid, licenseKey, appName, action, runId, region);
    }

    /**
     * Builds a new Options set on each call. The boolean argument says whether an option takes a
     * value, so list, apmAuto, jfrAuto and agentVersion are bare flags and the rest expect one
     * argument.
     */
    public static Options getCommandLineOptions() {
        Options options = new Options();
        options.addOption(LIST_OPTION, false, "Lists the java process to which we could attach");
        options.addOption(LICENSE_KEY, true, "Specifies a New Relic APM license key");
        options.addOption(REGION, true, "Specifies a New Relic APM reporting region");
        options.addOption(APP_NAME, true, "Specifies a New Relic application name");
        options.addOption(
                RUN_ID,
                true,
                "Identifies the specific introspection run"
        );
        options.addOption(INTROSPECT_PID, true, "Introspects a specific java process by pid");
        options.addOption(APM_AGENT_PID, true,
                "Activates Java Agent to monitor a specific java process by pid");
        options.addOption(APM_AGENT_AUTO, false,
                "Container mode. Autodetects a single JVM and injects it with Java Agent");
        options.addOption(JFR_DAEMON_PID, true,
                "Activates JFRD to monitor a specific java process by pid");
        options.addOption(JFR_AGENT_PID, true,
                "Injects JFR as a simple agent to monitor a specific java process by pid");
        options.addOption(JFR_AGENT_AUTO, false,
                "Container mode. Autodetects a single JVM and injects it with JFR as a simple agent");
        options.addOption(AGENT_VERSION_OPTION, false, "Displays version of newrelic.jar bundled with the introspector");
        return options;
    }

    /**
     * Prints help for every option under the command name nri-lsi-java, using the library's
     * default width and padding and an automatically generated usage line. The writer is flushed
     * but not closed, so the wrapped stream, which both callers pass as System.err, stays open.
     */
    public static void usage(PrintStream err) {
        HelpFormatter formatter = new HelpFormatter();
        PrintWriter writer = new PrintWriter(err);
        formatter.printHelp(writer, formatter.getWidth(), "nri-lsi-java", "",
                AttachOptionsImpl.getCommandLineOptions(), formatter.getLeftPadding(),
                formatter.getDescPadding(), "", true);
        writer.flush();
    }

    @Override
    public String getPid() {
        return pid;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public JsonSerializer getSerializer() {
        return jsonSerializer;
    }

    /**
     * Fixed at true, so the output is always JSON whatever the command line says.
     */
    @Override
    public boolean isJsonFormat() {
        return true;
    }

    /**
     * Fixed at false; no registered option sets verbosity.
     */
    @Override
    public boolean isVerbose() {
        return false;
    }

    @Override
    public String getRunId() {
        return runId;
    }

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public String getRegion() {
        return region;
    }

    /**
     * Leaves out appName and region.
     */
    @Override
    public String toString() {
        return "AttachOptionsImpl{" +
                "pid='" + pid + '\'' +
                ", jsonSerializer=" + jsonSerializer +
                ", licenseKey='" + licenseKey + '\'' +
                ", action=" + action +
                ", runId='" + runId + '\'' +
                '}';
    }
}
