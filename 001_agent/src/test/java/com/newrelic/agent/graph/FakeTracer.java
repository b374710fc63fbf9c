/*
 * A Tracer stub for the discovery tests that holds only the fixed signature, exclusive duration
 * and parent it was given; the descriptor is always ()V, matching the fixture methods the tests
 * trace.
 */
package com.newrelic.agent.graph;

import com.newrelic.agent.tracers.ClassMethodSignature;
import com.newrelic.agent.tracers.Tracer;

/**
 * A finished call of a fixture method, as the running agent would trace it.
 */
class FakeTracer implements Tracer {
    private final ClassMethodSignature signature;
    private final long exclusiveDuration;
    private final Tracer parent;

    FakeTracer(Class<?> owner, String method, long exclusiveDuration, Tracer parent) {
        // getName gives the dotted binary name with $ for nested classes, not the slash form that
        // ClassMethodSig uses.
        this.signature = new ClassMethodSignature(owner.getName(), method, "()V");
        this.exclusiveDuration = exclusiveDuration;
        this.parent = parent;
    }

    public ClassMethodSignature getClassMethodSignature() {
        return signature;
    }

    public long getExclusiveDuration() {
        return exclusiveDuration;
    }

    public Tracer getParentTracer() {
        return parent;
    }
}
