package com.newrelic.agent.trace;

import com.newrelic.agent.database.SqlObfuscator;
import com.newrelic.agent.tracers.Tracer;

/**
 * One segment of a transaction trace as it is sent: a tracer, timed from the transmission time of the trace's root.
 */
public class TransactionSegment {
    private final SqlObfuscator sqlObfuscator;
    private final long rootTransmissionTime;
    private final Tracer tracer;

    public TransactionSegment(SqlObfuscator sqlObfuscator, long rootTransmissionTime, Tracer tracer) {
        this.sqlObfuscator = sqlObfuscator;
        this.rootTransmissionTime = rootTransmissionTime;
        this.tracer = tracer;
    }
}
