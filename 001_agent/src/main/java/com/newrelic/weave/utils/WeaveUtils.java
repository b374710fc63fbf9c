/*
 * Static predicates on JVM method names, access flags and descriptors that tell constructors,
 * static initializers and the main entry point apart from ordinary methods.
 */
package com.newrelic.weave.utils;

import com.newrelic.agent.deps.org.objectweb.asm.Opcodes;

/**
 * Tests on method names and access flags.
 */
public final class WeaveUtils {
    private static final String MAIN_DESC = "([Ljava/lang/String;)V";

    private WeaveUtils() {
    }

    public static boolean isConstructor(String methodName) {
        return "<init>".equals(methodName);
    }

    public static boolean isStaticInitializer(String methodName) {
        return "<clinit>".equals(methodName);
    }

    /**
     * public static void main(String[])
     */
    public static boolean isMain(int access, String methodName, String methodDesc) {
        // Both bits must be set: an access value that is only public or only static fails the
        // masked comparison.
        int publicStatic = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
        return (access & publicStatic) == publicStatic && "main".equals(methodName) && MAIN_DESC.equals(methodDesc);
    }
}
