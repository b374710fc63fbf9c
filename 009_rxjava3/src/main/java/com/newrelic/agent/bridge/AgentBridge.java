package com.newrelic.agent.bridge;

/**
 * Where instrumentation code reaches the agent. The running agent sets {@link #agent}; until it does, a no-op agent
 * answers.
 */
public final class AgentBridge {
    public static volatile Object agent = new NoOpAgent();

    private AgentBridge() {
    }

    public static Object getAgent() {
        return agent;
    }

    private static final class NoOpAgent {
    }
}
