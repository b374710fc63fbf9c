package com.newrelic.agent.instrumentation.classmatchers;

import com.newrelic.agent.deps.org.objectweb.asm.ClassReader;

import java.util.Collection;

/**
 * Decides which classes an instrumentation applies to, either for a loaded class or for the bytes of a class being
 * loaded.
 */
public abstract class ClassMatcher {
    public abstract boolean isMatch(ClassLoader loader, ClassReader cr);

    public abstract boolean isMatch(Class<?> clazz);

    /**
     * The names of the classes this matcher is known to match in advance.
     */
    public abstract Collection<String> getClassNames();
}
