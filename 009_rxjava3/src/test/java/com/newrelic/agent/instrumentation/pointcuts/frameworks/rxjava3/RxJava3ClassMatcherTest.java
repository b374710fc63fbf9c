/*
 * Checks that the matcher accepts ordinary classes, such as a JDK class, this test class and an
 * array type, through both the loaded-class check and the class-bytes check, and that it lists no
 * class names in advance. It must reject the RxJava 3 Observable class and the Deprecated
 * annotation.
 */
package com.newrelic.agent.instrumentation.pointcuts.frameworks.rxjava3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.newrelic.agent.deps.org.objectweb.asm.ClassReader;
import io.reactivex.rxjava3.core.Observable;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;

class RxJava3ClassMatcherTest {
    private final RxJava3ClassMatcher matcher = new RxJava3ClassMatcher();

    private static ClassReader reader(Class<?> clazz) throws IOException {
        // The resource path comes from the class's binary name, so Observable becomes
        // io/reactivex/rxjava3/core/Observable.class; ClassReader reads the whole stream in its
        // constructor, so closing it afterwards is fine.
        try (InputStream in = ClassLoader.getSystemResourceAsStream(clazz.getName().replace('.', '/') + ".class")) {
            return new ClassReader(in);
        }
    }

    @Test
    void matchesEveryClassOutsideRxJava3() throws IOException {
        for (Class<?> clazz : new Class<?>[] { String.class, RxJava3ClassMatcherTest.class }) {
            assertTrue(matcher.isMatch(clazz), clazz.getName());
            // A null loader stands for the bootstrap loader, so matching here must not depend on a
            // loader.
            assertTrue(matcher.isMatch(null, reader(clazz)), clazz.getName());
        }
        assertTrue(matcher.isMatch(int[].class));
        assertTrue(matcher.getClassNames().isEmpty());
    }

    @Test
    void skipsRxJava3ClassesAndAnnotations() throws IOException {
        assertFalse(matcher.isMatch(Observable.class));
        assertFalse(matcher.isMatch(getClass().getClassLoader(), reader(Observable.class)));
        assertFalse(matcher.isMatch(Deprecated.class));
    }
}
