package com.newrelic.agent.discovery.internal;

import com.newrelic.agent.discovery.AttachOptions;
import com.newrelic.agent.discovery.JvmDetails;
import com.newrelic.agent.discovery.callback.StatusMessage;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Finds the local JVMs through the JDK's attach API and carries out each Action on them. The agent
 * jar (which also plays the JFR agent and the JFR daemon) is named by the system property
 * discovery.agent.jar or else the environment variable DISCOVERY_AGENT_JAR.
 */
public class Discovery {
    static final String AGENT_JAR_PROPERTY = "discovery.agent.jar";
    static final String AGENT_JAR_ENV = "DISCOVERY_AGENT_JAR";
    private static final int CALLBACK_TIMEOUT_MILLIS = 30000;

    private final PrintStream out = System.out;
    private JsonSerializer serializer = new AgentArgsSerializer();

    public void discover(AttachOptions options) {
        serializer = options.getSerializer();
        switch (options.getAction()) {
            case LIST:
                listJavaProcesses(true);
                break;
            case INTROSPECT:
                out.println(serializer.serialize(introspect(options)));
                break;
            case AGENT_VERSION:
                out.println(serializer.serialize(Map.of("version", agentVersion())));
                break;
            default:
                attach(options);
        }
    }

    /**
     * Returns the ids of the JVMs on this machine other than this one; when print is set, also
     * prints their details as a JSON list.
     */
    public List<String> listJavaProcesses(boolean print) {
        String self = String.valueOf(ProcessHandle.current().pid());
        List<String> pids = new ArrayList<>();
        List<Map<String, Object>> processes = new ArrayList<>();
        for (VirtualMachineDescriptor descriptor : VirtualMachine.list()) {
            if (!descriptor.id().equals(self)) {
                pids.add(descriptor.id());
                if (print) {
                    processes.add(details(descriptor).asMap());
                }
            }
        }
        if (print) {
            out.println(serializer.serialize(processes));
        }
        return pids;
    }

    private JvmDetails details(VirtualMachineDescriptor descriptor) {
        try {
            VirtualMachine vm = VirtualMachine.attach(descriptor);
            try {
                return details(descriptor.id(), vm);
            } finally {
                vm.detach();
            }
        } catch (Exception e) {
            return JvmDetails.of(descriptor.id(), descriptor.displayName(), "", descriptor.displayName(), "", "", "", "", false);
        }
    }

    /**
     * Reads the details from the target's own properties: sun.java.command is the main class (or
     * jar) followed by its arguments.
     */
    private static JvmDetails details(String pid, VirtualMachine vm) throws IOException {
        Properties agent = vm.getAgentProperties();
        String command = agent.getProperty("sun.java.command", "");
        String[] main = command.split(" ", 2);
        return JvmDetails.of(pid, command, vm.getSystemProperties().getProperty("java.vm.version", ""), command, main[0],
                main.length > 1 ? main[1] : "", agent.getProperty("sun.jvm.args", ""),
                agent.getProperty("sun.jvm.flags", ""), true);
    }

    /**
     * The details with JFR support confirmed on the target: its platform MBean server, reached
     * through its local management agent, holds the FlightRecorder MBean.
     */
    private static Map<String, Object> introspect(AttachOptions options) {
        try {
            VirtualMachine vm = VirtualMachine.attach(options.getPid());
            try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(vm.startLocalManagementAgent()))) {
                MBeanServerConnection server = jmx.getMBeanServerConnection();
                Map<String, Object> attribs = details(options.getPid(), vm)
                        .with(server.isRegistered(new ObjectName("jdk.management.jfr:type=FlightRecorder"))).asMap();
                if (options.getRunId() != null) {
                    attribs.put("runId", options.getRunId());
                }
                return attribs;
            } finally {
                vm.detach();
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to introspect process " + options.getPid(), e);
        }
    }

    /**
     * Loads the agent jar into the target with the serialized options, then reads the status
     * messages the agent writes back on a loopback callback port until it closes the connection.
     */
    private void attach(AttachOptions options) {
        AttachOutput output = new JsonAttachOutput(out, serializer);
        try (ServerSocket callback = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            callback.setSoTimeout(CALLBACK_TIMEOUT_MILLIS);
            VirtualMachine vm = VirtualMachine.attach(options.getPid());
            try {
                Properties system = vm.getSystemProperties();
                output.attachStarted(system.getProperty("java.vm.name"), system.getProperty("java.vm.version"),
                        vm.getAgentProperties().getProperty("sun.java.command"));
                vm.loadAgent(agentJar(), serializer.serializeAgentArgs(options, callback.getLocalPort()));
            } finally {
                vm.detach();
            }
            try (Socket socket = callback.accept()) {
                socket.setSoTimeout(CALLBACK_TIMEOUT_MILLIS);
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                while (true) {
                    output.write(StatusMessage.readExternal(in));
                }
            } catch (EOFException e) {
                // the agent closed the callback: all its messages are in
            } catch (SocketTimeoutException e) {
                output.warn("The agent sent no status within " + CALLBACK_TIMEOUT_MILLIS / 1000 + " seconds");
            }
            output.attachFinished();
        } catch (Exception e) {
            output.error(e, "Unable to attach to process " + options.getPid());
        }
        output.finished();
    }

    private static String agentVersion() {
        try (JarFile jar = new JarFile(agentJar())) {
            return jar.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        } catch (IOException e) {
            throw new RuntimeException("Unable to read the agent jar " + agentJar(), e);
        }
    }

    /**
     * The jar's absolute path: the target JVM resolves a relative one against its own folder.
     */
    private static String agentJar() {
        String jar = System.getProperty(AGENT_JAR_PROPERTY, System.getenv(AGENT_JAR_ENV));
        if (jar == null) {
            throw new IllegalStateException("Set " + AGENT_JAR_PROPERTY + " or " + AGENT_JAR_ENV + " to the agent jar");
        }
        return new File(jar).getAbsolutePath();
    }
}
