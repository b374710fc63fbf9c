package com.newrelic.agent;

/**
 * A notice from the agent to the server, such as a metric limit that was reached.
 */
public class AgentMessage {
    private final String message;
    private final String details;
    private final int count;

    public AgentMessage(String message, String details, int count) {
        this.message = message;
        this.details = details;
        this.count = count;
    }

    public String getMessage() {
        return message;
    }
}
