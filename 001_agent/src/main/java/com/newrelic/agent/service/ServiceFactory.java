/*
 * Holds the agent and a ClassTransformerService built on the agent's Instrumentation in volatile
 * static fields; both getters return null until setAgent runs.
 */
package com.newrelic.agent.service;

import com.newrelic.agent.Agent;
import com.newrelic.agent.instrumentation.context.ClassTransformerService;

/**
 * The registry of the agent's services. The running agent registers itself at start-up.
 */
public final class ServiceFactory {
    private static volatile Agent agent;
    private static volatile ClassTransformerService classTransformerService;

    private ServiceFactory() {
    }

    public static void setAgent(Agent newAgent) {
        // The service is written before the agent, so a thread that reads the new agent also sees
        // its service.
        classTransformerService = new ClassTransformerService(newAgent.getInstrumentation());
        agent = newAgent;
    }

    public static Agent getAgent() {
        return agent;
    }

    public static ClassTransformerService getClassTransformerService() {
        return classTransformerService;
    }
}
