package com.newrelic.agent;

import java.lang.instrument.Instrumentation;

/**
 * The agent running in this JVM. It is created with the JVM's {@link Instrumentation} and registered with the
 * {@link com.newrelic.agent.service.ServiceFactory}.
 */
public class Agent {
    public static final AgentLogger LOG = new AgentLogger(Agent.class.getPackage().getName());

    private final Instrumentation instrumentation;

    public Agent(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }
}
