/*
 * Records, per match visitor factory, the match it reported for one class; a later putMatch by the
 * same factory replaces the earlier one.
 */
package com.newrelic.agent.instrumentation.context;

import com.newrelic.agent.instrumentation.classmatchers.OptimizedClassMatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * What the match visitors found in one class.
 */
public class InstrumentationContext {
    private final Map<ClassMatchVisitorFactory, OptimizedClassMatcher.Match> matches = new HashMap<>();

    public void putMatch(ClassMatchVisitorFactory matcher, OptimizedClassMatcher.Match match) {
        matches.put(matcher, match);
    }

    /**
     * True once any putMatch has been made.
     */
    public boolean isMatched() {
        return !matches.isEmpty();
    }
}
