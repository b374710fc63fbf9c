/*
 * Stand-in, not the real thing: the agent jar (-apm), the JFR agent jar (-jfr) and the JFR daemon
 * (-jfrd) that the discovery tool attaches are shipped by the program's maker, so this one jar plays
 * all three. Loaded into the target JVM, it reads the JSON arguments the tool hands it, does its
 * part there (for the JFR roles it starts a real JFR recording) and reports back through the tool's
 * callback: StatusMessages on the loopback port that the arguments name.
 */
package devtools.stub.agent;

import com.newrelic.agent.discovery.callback.StatusMessage;
import com.newrelic.agent.discovery.callback.StatusMessageWriter;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import jdk.jfr.Recording;
import org.json.simple.parser.JSONParser;

public class AgentStub {

    public static void agentmain(String args) throws Exception {
        Map<?, ?> arguments = (Map<?, ?>) new JSONParser().parse(args);
        String action = (String) arguments.get("action");
        String licenseKey = (String) arguments.get("licenseKey");
        int port = ((Number) arguments.get("callbackPort")).intValue();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
             ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
            StatusMessageWriter writer = msg -> {
                msg.writeExternal(out);
                out.flush();
            };
            writer.write(new StatusMessage("INFO", "Stand-in agent " + AgentStub.class.getPackage().getImplementationVersion()
                    + " started as " + action + " in process " + ProcessHandle.current().pid() + ": appName="
                    + arguments.get("appName") + ", region=" + arguments.get("region") + ", license key "
                    + (licenseKey == null ? "none" : "of " + licenseKey.length() + " characters")));
            if (!"APM".equals(action)) {
                Recording recording = new Recording();
                recording.setName(action);
                recording.setMaxAge(Duration.ofMinutes(10));
                recording.start();
                writer.write(new StatusMessage("INFO", "JFR recording " + recording.getId() + " started"));
            }
        }
    }
}
