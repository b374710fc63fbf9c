package com.newrelic.agent.discovery.internal;

import com.newrelic.agent.discovery.AttachOptions;

/**
 * Writes JSON: the tool's output and the arguments handed to an attached agent.
 */
public interface JsonSerializer {
    String serialize(Object value);

    /**
     * The agent arguments: the action, the options the agent needs and the callback port on which
     * the tool reads the agent's status messages.
     */
    String serializeAgentArgs(AttachOptions options, int callbackPort);
}
