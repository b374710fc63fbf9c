package com.newrelic.agent.tracers;

/**
 * One timed method call in a transaction trace.
 */
public interface Tracer {
    ClassMethodSignature getClassMethodSignature();

    /**
     * The time spent in this call less the time spent in the calls it made.
     */
    long getExclusiveDuration();

    /**
     * The tracer of the calling method, or null at the root.
     */
    Tracer getParentTracer();
}
