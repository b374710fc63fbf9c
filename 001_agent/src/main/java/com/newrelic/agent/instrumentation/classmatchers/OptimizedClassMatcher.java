package com.newrelic.agent.instrumentation.classmatchers;

/**
 * Matches classes for instrumentation.
 */
public final class OptimizedClassMatcher {
    private OptimizedClassMatcher() {
    }

    /**
     * The methods a matcher matched in a class.
     */
    public static final class Match {
        /**
         * A match that names no method: the class matched as a whole.
         */
        public static final Match NOOP_MATCH = new Match();

        private Match() {
        }
    }
}
