package com.newrelic.agent.instrumentation.context;

import com.newrelic.agent.Agent;
import com.newrelic.agent.deps.org.objectweb.asm.ClassReader;
import com.newrelic.agent.deps.org.objectweb.asm.ClassVisitor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

/**
 * Hands classes to the match visitor factories and retransforms the ones that match through the JVM's
 * {@link Instrumentation}.
 */
public class ClassTransformerService {
    private final Instrumentation instrumentation;

    public ClassTransformerService(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * Gives the bytes of each loaded class to every factory, then retransforms at once the classes that matched.
     */
    public void retransformMatchingClassesImmediately(Class<?>[] loadedClasses,
            Collection<ClassMatchVisitorFactory> matchers) {
        List<Class<?>> matched = new ArrayList<>();
        for (Class<?> clazz : loadedClasses) {
            if (!instrumentation.isModifiableClass(clazz)) {
                continue;
            }
            ClassReader reader = read(clazz);
            if (reader == null) {
                continue;
            }
            InstrumentationContext context = new InstrumentationContext();
            for (ClassMatchVisitorFactory matcher : matchers) {
                // The factory records a match in the context; a visitor it returns reads the class to decide.
                ClassVisitor visitor = matcher.newClassMatchVisitor(clazz.getClassLoader(), clazz, reader, null, context);
                if (visitor != null) {
                    reader.accept(visitor, ClassReader.SKIP_FRAMES);
                }
            }
            if (context.isMatched()) {
                matched.add(clazz);
            }
        }
        if (matched.isEmpty()) {
            return;
        }
        try {
            instrumentation.retransformClasses(matched.toArray(new Class<?>[0]));
        } catch (UnmodifiableClassException e) {
            Agent.LOG.log(Level.FINE, e, "Unable to retransform {0} classes", matched.size());
        }
    }

    private static ClassReader read(Class<?> clazz) {
        ClassLoader loader = clazz.getClassLoader() == null ? ClassLoader.getSystemClassLoader() : clazz.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(clazz.getName().replace('.', '/') + ".class")) {
            return in == null ? null : new ClassReader(in);
        } catch (IOException e) {
            return null;
        }
    }
}
