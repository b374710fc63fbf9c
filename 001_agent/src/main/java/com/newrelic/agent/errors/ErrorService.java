/*
 * Stores every reported error in a thread-safe list, and adds one call to the Errors/all stats for
 * each error whose incrementsErrorMetric is true.
 */
package com.newrelic.agent.errors;

import com.newrelic.agent.MetricSpec;
import com.newrelic.agent.stats.StatsEngine;
import com.newrelic.agent.stats.StatsImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the reported errors until they are sent, and counts each that increments the error metric.
 */
public class ErrorService {
    private static final String ERRORS_ALL = "Errors/all";

    private final StatsEngine statsEngine;
    private final List<HttpTracedError> tracedErrors = new CopyOnWriteArrayList<HttpTracedError>();

    public ErrorService(StatsEngine statsEngine) {
        this.statsEngine = statsEngine;
    }

    public void reportError(HttpTracedError error) {
        tracedErrors.add(error);
        if (error.incrementsErrorMetric()) {
            // The merged StatsImpl has a count of one and zero values, so three counted errors
            // leave Errors/all with a call count of three and a total of zero.
            statsEngine.getStats(MetricSpec.lookup(ERRORS_ALL)).merge(new StatsImpl(1, 0, 0, 0, 0));
        }
    }

    public List<HttpTracedError> getTracedErrors() {
        return tracedErrors;
    }
}
