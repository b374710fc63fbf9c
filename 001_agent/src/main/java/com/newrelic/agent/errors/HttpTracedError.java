package com.newrelic.agent.errors;

import java.util.Map;

/**
 * An error that a request answered with: its status, message, path and parameters, and when it happened.
 */
public abstract class HttpTracedError {
    private final String frontendMetricName;
    private final int responseStatus;
    private final String errorMessage;
    private final String requestPath;
    private final Map<String, ?> errorParameters;
    private final long timestamp;

    protected HttpTracedError(String frontendMetricName, int responseStatus, String errorMessage, String requestPath,
            Map<String, ?> errorParameters, long timestamp) {
        this.frontendMetricName = frontendMetricName;
        this.responseStatus = responseStatus;
        this.errorMessage = errorMessage;
        this.requestPath = requestPath;
        this.errorParameters = errorParameters;
        this.timestamp = timestamp;
    }

    public abstract Object getParams();

    /**
     * Whether reporting this error counts it in the error metric.
     */
    public boolean incrementsErrorMetric() {
        return true;
    }
}
