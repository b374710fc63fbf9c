/*
 * Tests DiscoveryEngineImpl and DiscoveryVisitor, which build a call graph and a class hierarchy
 * from the bytecode of the Fixtures classes and then use slow traces to choose which methods to
 * instrument next. engine() reads each fixture class through ASM with a DiscoveryVisitor feeding a
 * new engine, and the engine hands the classes it wants retransformed to its callback, here
 * queued::addAll, which the tests read back. The tests cover the graph's content, a concurrent
 * hierarchy update, slow trace expansion, the threshold, the dropping of fast discovered methods,
 * start points, and reconfiguration against a real Instrumentation.
 */
package com.newrelic.agent.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.newrelic.agent.Agent;
import com.newrelic.agent.deps.org.objectweb.asm.ClassReader;
import com.newrelic.agent.deps.org.objectweb.asm.Opcodes;
import com.newrelic.agent.deps.org.objectweb.asm.commons.Method;
import com.newrelic.agent.graph.Fixtures.Caller;
import com.newrelic.agent.graph.Fixtures.Service;
import com.newrelic.agent.graph.Fixtures.ServiceImpl;
import com.newrelic.agent.service.ServiceFactory;
import com.newrelic.agent.tracers.Tracer;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class DiscoveryTest {
    /**
     * Service's name is a prefix of ServiceImpl's, so these two entries cover all three fixture
     * classes.
     */
    private static final List<String> PACKAGES = List.of(Caller.class.getName(), Service.class.getName());
    private static final ClassMethodSig HANDLE = sig(Caller.class, "handle");
    /**
     * Collects every class that the engine under test asks to retransform.
     */
    private final Set<Class<?>> queued = new HashSet<>();

    private static String internal(Class<?> clazz) {
        return clazz.getName().replace('.', '/');
    }

    private static ClassMethodSig sig(Class<?> clazz, String method) {
        return new ClassMethodSig(internal(clazz), method, "()V");
    }

    /** An engine whose graph was built by the visitor over the fixture classes. */
    private DiscoveryEngineImpl engine(boolean findStartPoints, Collection<String> ignoreClassContains,
            Collection<String> ignoreMethodStartsWith) throws IOException {
        DiscoveryEngineImpl engine = new DiscoveryEngineImpl(20, PACKAGES, ignoreClassContains,
                ignoreMethodStartsWith, findStartPoints, queued::addAll);
        engine.clearTracedMethods();
        for (Class<?> clazz : List.of(Service.class, ServiceImpl.class, Caller.class)) {
            try (InputStream in = clazz.getClassLoader().getResourceAsStream(internal(clazz) + ".class")) {
                // Flag 0 makes ASM read the whole class including method code, so the visitor sees
                // each call instruction.
                new ClassReader(in).accept(new DiscoveryVisitor(internal(clazz), clazz.getClassLoader(), engine), 0);
            }
        }
        return engine;
    }

    @Test
    void visitorRecordsInPackageCallsClassLoadersAndHierarchy() throws IOException {
        DiscoveryEngineImpl engine = engine(false, Set.of(), Set.of());
        CallGraph graph = (CallGraph) engine.getCallGraph();

        // String.valueOf is outside the packages, the generated class and constructors are left out
        assertEquals(Set.of(sig(Service.class, "run"), sig(Caller.class, "tidy")), Set.copyOf(graph.getMethodsCalledBy(HANDLE)));
        // Every visited method is a node, whether it calls anything or not, and the abstract
        // Service.run included; constructors, the static initializer, main and the generated
        // class's method are absent.
        assertEquals(Set.of(HANDLE, sig(Caller.class, "tidy"), sig(Service.class, "run"), sig(ServiceImpl.class, "run"),
                sig(ServiceImpl.class, "helper"), new ClassMethodSig(internal(Caller.class), "getName", "()Ljava/lang/String;")),
                Set.copyOf(graph.getCallers()));
        // The visitor records each class's loader, so the graph can find the loaded class that
        // owns a method.
        assertEquals(Set.of(ServiceImpl.class), graph.reloadClassInClassloaders(sig(ServiceImpl.class, "run")));

        ClassNode service = engine.getClassHierarchyGraph().get(internal(Service.class));
        assertTrue(service.isInterface());
        assertEquals(Set.of(internal(ServiceImpl.class)), Set.copyOf(service.getSubClasses()));
        // The hierarchy holds only classes the visitors read; supertypes such as Object are not
        // added.
        assertEquals(Set.of(internal(Service.class), internal(ServiceImpl.class), internal(Caller.class)),
                engine.getClassHierarchyGraph().keySet());
    }

    @Test
    void visitorsRacingOnANewSupertypeKeepBothSubclasses() {
        String service = internal(Service.class);
        DiscoveryEngineImpl[] engine = new DiscoveryEngineImpl[1];
        boolean[] raced = new boolean[1];
        // This get override runs a second visitor, on the same thread, in the middle of the first
        // visitor's update of the same new node, so the race happens the same way on every run.
        ConcurrentMap<String, ClassNode> hierarchy = new ConcurrentHashMap<>() {
            @Override
            public ClassNode get(Object key) {
                ClassNode node = super.get(key);
                if (!raced[0] && service.equals(key)) {
                    // a second visitor records its subclass between this lookup and the first one's write
                    raced[0] = true;
                    new DiscoveryVisitor("x/Second", null, engine[0])
                            .visit(Opcodes.V17, 0, "x/Second", null, "java/lang/Object", new String[] { service });
                }
                return node;
            }
        };
        // The engine is given the instrumented map in place of its own hierarchy.
        engine[0] = new DiscoveryEngineImpl(20, PACKAGES, Set.of(), Set.of(), false, queued::addAll) {
            @Override
            public ConcurrentMap<String, ClassNode> getClassHierarchyGraph() {
                return hierarchy;
            }
        };
        new DiscoveryVisitor("x/First", null, engine[0])
                .visit(Opcodes.V17, 0, "x/First", null, "java/lang/Object", new String[] { service });

        // Neither visitor's write may replace the other's: both subclasses must end up under
        // Service.
        assertEquals(Set.of("x/First", "x/Second"), Set.copyOf(hierarchy.get(service).getSubClasses()));
    }

    @Test
    void slowTraceQueuesUntracedCalleesAndSubclassesButNotInterfaces() throws IOException {
        DiscoveryEngineImpl engine = engine(false, Set.of(), Set.of());
        Tracer root = new FakeTracer(Caller.class, "handle", 60, null);
        Tracer tidy = new FakeTracer(Caller.class, "tidy", 10, root);

        // handle, at 60 of a total of 100, is the slowest tracer and is expanded; its callees are
        // Service.run and tidy, and the interface method is replaced by its implementation,
        // ServiceImpl.run.
        assertEquals(Set.of(sig(ServiceImpl.class, "run"), sig(Caller.class, "tidy")),
                Set.copyOf(engine.discoverSlowestTrace(100, root, List.of(tidy))));
        // The classes owning the new methods are queued for retransformation, and the interface
        // itself gets no traced methods.
        assertEquals(Set.of(ServiceImpl.class, Caller.class), queued);
        assertTrue(engine.getTracedMethods(internal(Service.class)).isEmpty());
        // The discovered method is recorded together with the value 20 that the engine was built
        // with.
        assertTrue(engine.getDiscoveredMethods().contains(new MethodState(sig(ServiceImpl.class, "run"), 20)));

        // the root is slower but already visited, so the next slowest is expanded
        queued.clear();
        Tracer run = new FakeTracer(ServiceImpl.class, "run", 30, root);
        // run, at 30, is the slowest tracer not yet expanded, so its callee helper is added next.
        assertEquals(Set.of(sig(ServiceImpl.class, "helper")), Set.copyOf(engine.discoverSlowestTrace(100, root, List.of(run))));
        assertEquals(Set.of(ServiceImpl.class), queued);
    }

    @Test
    void slowestTracerMustReachTheThreshold() throws IOException {
        DiscoveryEngineImpl engine = engine(false, Set.of(), Set.of());
        // With a total of 100 and the engine built with 20, a slowest exclusive duration of 19
        // expands and queues nothing, while 20 is enough.
        assertTrue(engine.discoverSlowestTrace(100, new FakeTracer(Caller.class, "handle", 19, null), List.of()).isEmpty());
        assertTrue(queued.isEmpty());
        assertFalse(engine.discoverSlowestTrace(100, new FakeTracer(Caller.class, "handle", 20, null), List.of()).isEmpty());
    }

    @Test
    void discoveredParentUnderFivePercentLosesItsInstrumentation() throws IOException {
        DiscoveryEngineImpl engine = engine(false, Set.of(), Set.of());
        Tracer root = new FakeTracer(Caller.class, "handle", 60, null);
        // This first pass discovers ServiceImpl.run under handle.
        engine.discoverSlowestTrace(100, root, List.of());
        queued.clear();

        Tracer parent = new FakeTracer(ServiceImpl.class, "run", 4, root);
        Tracer helper = new FakeTracer(ServiceImpl.class, "helper", 50, parent);
        // run's own time, 4 of 100, is under five percent although its child is slow; instead of
        // adding helper, the engine removes run's instrumentation and queues ServiceImpl so the
        // change takes effect.
        assertTrue(engine.discoverSlowestTrace(100, root, List.of(parent, helper)).isEmpty());

        assertFalse(engine.getTracedMethods(internal(ServiceImpl.class)).contains(new Method("run", "()V")));
        assertFalse(engine.getDiscoveredMethods().contains(new MethodState(sig(ServiceImpl.class, "run"), 20)));
        assertEquals(Set.of(ServiceImpl.class), queued);
    }

    @Test
    void startPointsAreNonLeafMethodsOfTopClassesNotIgnored() throws IOException {
        // handle is Caller's only method that calls others; tidy and getName call nothing, and
        // main is not in the graph.
        assertEquals(Set.of(HANDLE), Set.copyOf(engine(true, Set.of(), Set.of()).getFilteredTransactionStartPoints()));
        // The method prefix hand, or the class substring Caller, removes handle from the start
        // points.
        assertTrue(engine(true, Set.of(), Set.of("hand")).getFilteredTransactionStartPoints().isEmpty());
        assertTrue(engine(true, Set.of("Caller"), Set.of()).getFilteredTransactionStartPoints().isEmpty());
        // the ignore patterns apply only when transaction discovery is on
        assertEquals(Set.of(HANDLE), Set.copyOf(engine(false, Set.of("Caller"), Set.of("hand")).getFilteredTransactionStartPoints()));
    }

    @Test
    void reconfigurationPrunesRemovedPackagesAndRetransformsLoadedClasses() throws IOException {
        // Attaches a real Instrumentation to the running JVM, so retransformation actually happens
        // and can be observed.
        Instrumentation instrumentation = ByteBuddyAgent.install();
        ServiceFactory.setAgent(new Agent(instrumentation));
        Set<String> retransformed = ConcurrentHashMap.newKeySet();
        // On a retransform the already-loaded class arrives as the third argument, so a non-null
        // value tells retransforms apart from first loads; returning null leaves the bytes
        // unchanged.
        ClassFileTransformer recorder = new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                if (redefined != null) {
                    retransformed.add(name);
                }
                return null;
            }
        };
        // true registers the recorder as retransform-capable, which it must be to be called on
        // retransformation.
        instrumentation.addTransformer(recorder, true);
        try {
            DiscoveryEngineImpl engine = engine(false, Set.of(), Set.of());
            engine.initialize(20, PACKAGES, false);
            assertTrue(retransformed.containsAll(Set.of(internal(Caller.class), internal(Service.class), internal(ServiceImpl.class))));
            // Every retransformed name falls under one of the two configured prefixes, so no class
            // outside them was touched.
            assertTrue(retransformed.stream().allMatch(name -> name.startsWith(internal(Caller.class)) || name.startsWith(internal(Service.class))));

            // a threshold-only change keeps the graph and retransforms nothing
            engine = engine(false, Set.of(), Set.of());
            Graph graph = engine.getCallGraph();
            retransformed.clear();
            engine.setState(30, PACKAGES, false);
            assertSame(graph, engine.getCallGraph());
            assertEquals(30, engine.getThreshold());
            // The graph kept by the threshold-only change still holds handle's two in-package
            // callees.
            assertEquals(2, graph.getMethodsCalledBy(HANDLE).size());
            assertTrue(retransformed.isEmpty());

            // removing a package prunes it from the graph and the hierarchy
            engine.setState(30, List.of(Caller.class.getName()), false);
            assertEquals(Set.of(sig(Caller.class, "tidy")), Set.copyOf(engine.getCallGraph().getMethodsCalledBy(HANDLE)));
            assertFalse(((CallGraph) engine.getCallGraph()).getCallers().contains(sig(ServiceImpl.class, "run")));
            assertEquals(Set.of(internal(Caller.class)), engine.getClassHierarchyGraph().keySet());
            // Caller, still configured, is retransformed after the package list shrinks.
            assertTrue(retransformed.contains(internal(Caller.class)));
        } finally {
            // The recorder is removed even when an assertion fails, so it does not observe class
            // loading in later tests.
            instrumentation.removeTransformer(recorder);
        }
    }
}
