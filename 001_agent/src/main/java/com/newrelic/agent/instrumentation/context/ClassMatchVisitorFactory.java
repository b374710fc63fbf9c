package com.newrelic.agent.instrumentation.context;

import com.newrelic.agent.deps.org.objectweb.asm.ClassReader;
import com.newrelic.agent.deps.org.objectweb.asm.ClassVisitor;

/**
 * Looks at a class and records in the context whether it matches. It may return a visitor to read the class with,
 * or null when the reader alone decided.
 */
public interface ClassMatchVisitorFactory {
    ClassVisitor newClassMatchVisitor(ClassLoader loader, Class<?> classBeingRedefined, ClassReader reader,
            ClassVisitor cv, InstrumentationContext context);
}
