package com.newrelic.agent.discovery;

/**
 * Selects what the tool does; AttachOptionsImpl.of picks it from the command-line flags.
 */
public enum Action {
    LIST,
    INTROSPECT,
    JFRD,
    JFR, // stand-alone JFR based
    APM, // attach agent
    AGENT_VERSION
}
