package com.newrelic.agent.reinstrument;

import java.util.Set;

/**
 * Queues loaded classes to be retransformed with the instrumentation now in force. The running agent hands one in.
 */
public interface Retransformer {
    void queueRetransform(Set<Class<?>> classes);
}
