/*
 * Reads the class files of four graph-package types from their class loader and feeds each through
 * a DiscoveryVisitor into one DiscoveryEngineImpl. It then gives that engine a made-up root tracer
 * for setState and prints what discoverSlowestTrace returns. The engine's last constructor
 * argument is the callback that prints each set of queued classes.
 */
import com.newrelic.agent.deps.org.objectweb.asm.ClassReader;
import com.newrelic.agent.graph.CallGraph;
import com.newrelic.agent.graph.DiscoveryEngine;
import com.newrelic.agent.graph.DiscoveryEngineImpl;
import com.newrelic.agent.graph.DiscoveryVisitor;
import com.newrelic.agent.graph.Graph;
import com.newrelic.agent.tracers.ClassMethodSignature;
import com.newrelic.agent.tracers.Tracer;

import java.io.InputStream;
import java.util.List;

/**
 * Builds the call graph of the agent's own graph package, reports one slow trace of DiscoveryEngineImpl.setState
 * and prints what discovery queues for retransformation.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        DiscoveryEngineImpl engine = new DiscoveryEngineImpl(10, List.of("com.newrelic.agent.graph"), List.of(),
                List.of(), false, classes -> System.out.println("queued for retransformation: " + classes));
        for (Class<?> clazz : List.of(Graph.class, CallGraph.class, DiscoveryEngine.class, DiscoveryEngineImpl.class)) {
            // Class files are found under the slash form of the name, so
            // com.newrelic.agent.graph.Graph is read from com/newrelic/agent/graph/Graph.class.
            String name = clazz.getName().replace('.', '/');
            try (InputStream in = clazz.getClassLoader().getResourceAsStream(name + ".class")) {
                new ClassReader(in).accept(new DiscoveryVisitor(name, clazz.getClassLoader(), engine), 0);
            }
        }

        // setState took 40 of the transaction's 100 ms by itself
        Tracer slow = new Tracer() {
            public ClassMethodSignature getClassMethodSignature() {
                // The class name is dotted while the descriptor uses slashes: an int, a Collection
                // and a boolean, returning void.
                return new ClassMethodSignature(DiscoveryEngineImpl.class.getName(), "setState", "(ILjava/util/Collection;Z)V");
            }

            public long getExclusiveDuration() {
                return 40;
            }

            public Tracer getParentTracer() {
                // A null parent makes this tracer the root of its trace.
                return null;
            }
        };
        System.out.println("methods to trace: " + engine.discoverSlowestTrace(100, slow, List.of()));
    }
}
