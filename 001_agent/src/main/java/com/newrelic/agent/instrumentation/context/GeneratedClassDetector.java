package com.newrelic.agent.instrumentation.context;

/**
 * Tells the classes that a framework generated at run time (proxies, lambdas, reflection accessors, byte code
 * enhancers) from written ones, by their name. Names may use dots or slashes.
 */
public final class GeneratedClassDetector {
    private static final String[] GENERATED_NAME_PARTS = { "$$", "$Proxy", "$ByteBuddy$", "_$$_jvst",
            "$HibernateProxy$", "$$Lambda", "GeneratedMethodAccessor", "GeneratedConstructorAccessor",
            "GeneratedSerializationConstructorAccessor" };

    private GeneratedClassDetector() {
    }

    public static boolean isGenerated(String className) {
        for (String part : GENERATED_NAME_PARTS) {
            if (className.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
