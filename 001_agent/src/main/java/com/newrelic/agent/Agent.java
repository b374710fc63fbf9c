package com.newrelic.agent;

import com.newrelic.agent.service.ServiceFactory;

import java.lang.instrument.Instrumentation;

/**
 * The agent running in this JVM. It is created with the JVM's {@link Instrumentation} and registered with the
 * {@link ServiceFactory}; it holds the default RPM service and the transaction service.
 */
public class Agent {
    public static final AgentLogger LOG = new AgentLogger(Agent.class.getPackage().getName());

    private final Instrumentation instrumentation;
    private final RPMService defaultRPMService = new RPMService();
    private final TransactionService transactionService = new TransactionService();

    public Agent(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * The agent registered with the {@link ServiceFactory}.
     */
    public static Agent instance() {
        return ServiceFactory.getAgent();
    }

    /**
     * Debug mode is on when the agent's log takes FINER messages.
     */
    public static boolean isDebugEnabled() {
        return LOG.isFinerEnabled();
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public RPMService getDefaultRPMService() {
        return defaultRPMService;
    }

    public TransactionService getTransactionService() {
        return transactionService;
    }
}
