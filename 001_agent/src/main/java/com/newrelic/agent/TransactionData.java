/*
 * Carries the outcome of one finished transaction in fields set once by the constructor: the
 * dispatcher tracer at its root, all its tracers, the request and its parameters, the response
 * status and message, any throwable, and the thread it ran on. TransactionService keeps the data
 * as a trace unless isTraceDisabled is true.
 */
package com.newrelic.agent;

import com.newrelic.agent.tracers.DispatcherTracer;
import com.newrelic.agent.tracers.Tracer;

import java.util.List;
import java.util.Map;

/**
 * A finished transaction: its root tracer, the request it served and how it answered.
 */
public class TransactionData {
    private final DispatcherTracer dispatcherTracer;
    private final long queueTime;
    private final Throwable throwable;
    private final String requestUri;
    private final String frontendMetricName;
    /**
     * Typed with a wildcard so that maps with any value type can be passed; getRequestParameters
     * hands back this same map.
     */
    private final Map<String, ?> requestParameters;
    private final List<Tracer> tracers;
    /**
     * When true, TransactionService.processTransaction drops this transaction instead of storing
     * it for its RPM service.
     */
    private final boolean traceDisabled;
    private final int responseStatus;
    private final String statusMessage;
    private final int transactionSize;
    private final long threadId;

    public TransactionData(DispatcherTracer dispatcherTracer, long queueTime, Throwable throwable, String requestUri,
            String frontendMetricName, Map<String, ?> requestParameters, List<Tracer> tracers, boolean traceDisabled,
            int responseStatus, String statusMessage, int transactionSize, long threadId) {
        this.dispatcherTracer = dispatcherTracer;
        this.queueTime = queueTime;
        this.throwable = throwable;
        this.requestUri = requestUri;
        this.frontendMetricName = frontendMetricName;
        this.requestParameters = requestParameters;
        this.tracers = tracers;
        this.traceDisabled = traceDisabled;
        this.responseStatus = responseStatus;
        this.statusMessage = statusMessage;
        this.transactionSize = transactionSize;
        this.threadId = threadId;
    }

    public String getFrontendMetricName() {
        return frontendMetricName;
    }

    public Map<String, ?> getRequestParameters() {
        return requestParameters;
    }

    public boolean isTraceDisabled() {
        return traceDisabled;
    }
}
