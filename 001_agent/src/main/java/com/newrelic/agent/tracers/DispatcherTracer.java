package com.newrelic.agent.tracers;

/**
 * The root tracer of a transaction, where a request is dispatched.
 */
public interface DispatcherTracer extends Tracer {
}
