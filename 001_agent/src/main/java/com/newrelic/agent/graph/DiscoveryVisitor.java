package com.newrelic.agent.graph;

import com.newrelic.agent.deps.com.google.common.collect.Sets;
import com.newrelic.agent.deps.org.objectweb.asm.ClassVisitor;
import com.newrelic.agent.deps.org.objectweb.asm.MethodVisitor;
import com.newrelic.agent.deps.org.objectweb.asm.Opcodes;
import com.newrelic.agent.instrumentation.context.GeneratedClassDetector;
import com.newrelic.weave.utils.WeaveUtils;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

public class DiscoveryVisitor extends ClassVisitor {

    private final String className;
    private final ClassLoader classLoader;
    private final DiscoveryEngine discoveryEngine;

    public DiscoveryVisitor(String className, ClassLoader classLoader, DiscoveryEngine discoveryEngine) {
        super(Opcodes.ASM9);
        this.className = className;
        // A null loader means the bootstrap loader. The system loader is used in its place so that
        // the graph entry is non-null.
        this.classLoader = (classLoader == null) ? ClassLoader.getSystemClassLoader() : classLoader;
        this.discoveryEngine = discoveryEngine;
    }

    /**
     * Each in-package supertype gains this class as a subclass, so the hierarchy maps parent to
     * children.
     */
    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {

        /*
         * Record the super class and the interfaces of this class in the class
         * hierarchy when they are in the configured packages.
         */
        if (superName != null) {
            if (discoveryEngine.inPackages(superName)) {
                checkAndAdd(superName, false, name);
            }
        }

        for (String interfaceName : interfaces) {
            // Empty interface names are skipped.
            if (!interfaceName.isEmpty() && discoveryEngine.inPackages(interfaceName)) {
                checkAndAdd(interfaceName, true, name);
            }
        }

        /*
         * Record this class itself, flagged as an interface when it is one.
         */
        if (discoveryEngine.inPackages(name)) {
            // Added with no subclass, so the class becomes a node even when nothing extends it.
            checkAndAdd(name, (access & Opcodes.ACC_INTERFACE) == Opcodes.ACC_INTERFACE, null);
        }
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Constructors, static initializers and main are never graph sources or call targets.
        if (WeaveUtils.isConstructor(name) || WeaveUtils.isStaticInitializer(name)
                || WeaveUtils.isMain(access, name, desc)) {
            return mv;
        }

        final Graph callGraph = discoveryEngine.getCallGraph();
        final ClassMethodSig source = new ClassMethodSig(className, name, desc);

        /*
         * Register this method and the class loader of its class in the call
         * graph, then record each call it makes into the configured packages.
         */
        callGraph.addSource(source);
        callGraph.addClassLoaderEntry(source.getClassName(), classLoader);

        return new MethodVisitor(Opcodes.ASM9, mv) {
            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {

                if (WeaveUtils.isConstructor(name) || WeaveUtils.isStaticInitializer(name)
                        || WeaveUtils.isMain(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, name, desc)) {
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                    return;
                }

                // Only calls into configured, non-generated classes become edges. Calls into the
                // JDK or into generated proxies are left out.
                if (discoveryEngine.inPackages(owner) && !GeneratedClassDetector.isGenerated(owner)) {
                    ClassMethodSig destination = new ClassMethodSig(owner, name, desc);
                    callGraph.addSourceAndDestination(source, destination);
                }
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
        };
    }

    private void checkAndAdd(String source, boolean sourceInterface, String destination) {

        if (GeneratedClassDetector.isGenerated(source)) {
            return;
        }

        ConcurrentMap<String, ClassNode> classHierarchyGraph = discoveryEngine.getClassHierarchyGraph();
        ClassNode added = classHierarchyGraph.get(source);

        // Concurrent visitors of the same new class can both find no node. Only the first node is
        // put, and a later visitor adds to it, so no subclass is lost.
        if (added == null) {
            Collection<String> subClasses = Sets.newConcurrentHashSet();
            if (destination != null) {
                subClasses.add(destination);
            }
            ClassNode classNodeToAdd = new ClassNode(source, sourceInterface, subClasses);
            added = classHierarchyGraph.putIfAbsent(source, classNodeToAdd);
        }
        if (added != null) {
            /*
             * Destination is null when the class itself is being recorded.
             */
            if (destination != null) {
                added.addSubClass(destination);
            }

            /*
             * The interface flag is only ever set, never cleared.
             */
            if (sourceInterface) {
                added.setInterface(sourceInterface);
            }

        }
    }
}
