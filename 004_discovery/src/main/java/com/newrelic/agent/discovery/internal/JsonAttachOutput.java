/*
 * Collects one attach into an insertion-ordered map and prints it as one JSON line.
 * Discovery.attach calls attachStarted, then write for each status message, warn or error as
 * needed, and attachFinished only when the callback read ends without an exception. It calls
 * finished in every case.
 */
package com.newrelic.agent.discovery.internal;

import com.newrelic.agent.discovery.callback.StatusMessage;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects one attach: the target, the agent's status messages, warnings and errors; finished()
 * prints it as one JSON object.
 */
public class JsonAttachOutput implements AttachOutput {
    private final PrintStream out;
    private final JsonSerializer serializer;
    private final Map<String, Object> result = new LinkedHashMap<>();
    private final List<Map<String, String>> messages = new ArrayList<>();

    public JsonAttachOutput(PrintStream out, JsonSerializer serializer) {
        this.out = out;
        this.serializer = serializer;
        // Starts as a failure, so an attach that throws before attachFinished prints success
        // false.
        result.put("success", false);
    }

    @Override
    public void attachStarted(String targetVMName, String targetVMversion, String jclString) {
        result.put("vmName", targetVMName);
        result.put("vmVersion", targetVMversion);
        result.put("commandLine", jclString);
    }

    @Override
    public void attachFinished() {
        result.put("success", true);
    }

    @Override
    public void finished() {
        // Put last so messages ends the JSON object.
        result.put("messages", messages);
        out.println(serializer.serialize(result));
    }

    @Override
    public void write(StatusMessage msg) {
        messages.add(Map.of("level", msg.getLevel(), "message", msg.getMessage()));
    }

    @Override
    public void error(Exception exception, String msg) {
        // The exception's toString is appended, so its class and message show at ERROR level.
        write(new StatusMessage("ERROR", msg + ": " + exception));
    }

    @Override
    public void warn(String msg) {
        write(new StatusMessage("WARN", msg));
    }
}
