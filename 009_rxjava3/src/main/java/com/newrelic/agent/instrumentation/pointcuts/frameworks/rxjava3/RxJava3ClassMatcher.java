/*
 * Matches classes outside the RxJava 3 package tree, testing a loaded Class by its package name or
 * an unloaded one by the name its ClassReader reports; loaded annotation types never match.
 */
package com.newrelic.agent.instrumentation.pointcuts.frameworks.rxjava3;

import com.newrelic.agent.bridge.AgentBridge;
import com.newrelic.agent.deps.org.objectweb.asm.ClassReader;
import com.newrelic.agent.instrumentation.classmatchers.ClassMatcher;

import java.util.Collection;
import java.util.Collections;

public class RxJava3ClassMatcher extends ClassMatcher {
    public Collection<String> getClassNames() {
        // The empty list names no specific classes, so matching rests on the isMatch checks.
        return Collections.emptyList();
    }

    public boolean isMatch(Class<?> clazz) {
        if (clazz.isAnnotation()) {
            return false;
        } else {
            // getPackageName is never null: "" in the default package, the component's package for
            // an array and java.lang for a primitive.
            String classPackage = clazz.getPackageName();
            return !classPackage.startsWith("io.reactivex.rxjava3");
        }
    }

    public boolean isMatch(ClassLoader loader, ClassReader cr) {
        if (loader == null) {
            loader = AgentBridge.getAgent().getClass().getClassLoader();
        }

        String className = cr.getClassName();
        // ASM reports internal names with slashes, so this prefix uses slashes, unlike the dotted
        // package check above.
        return !className.startsWith("io/reactivex/rxjava3");
    }
}
