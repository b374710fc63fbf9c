package com.newrelic.agent.graph;

import com.newrelic.agent.Agent;
import com.newrelic.agent.deps.com.google.common.annotations.VisibleForTesting;
import com.newrelic.agent.deps.com.google.common.collect.Maps;
import com.newrelic.agent.deps.com.google.common.collect.Sets;
import com.newrelic.agent.deps.org.objectweb.asm.ClassReader;
import com.newrelic.agent.deps.org.objectweb.asm.ClassVisitor;
import com.newrelic.agent.deps.org.objectweb.asm.commons.Method;
import com.newrelic.agent.instrumentation.classmatchers.OptimizedClassMatcher;
import com.newrelic.agent.instrumentation.context.ClassMatchVisitorFactory;
import com.newrelic.agent.instrumentation.context.InstrumentationContext;
import com.newrelic.agent.reinstrument.Retransformer;
import com.newrelic.agent.service.ServiceFactory;
import com.newrelic.agent.tracers.ClassMethodSignature;
import com.newrelic.agent.tracers.Tracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * Finds slow methods in traces and queues their callees from the call graph for retransformation.
 * It can also report transaction start points from the call graph and the class hierarchy.
 */
public class DiscoveryEngineImpl implements DiscoveryEngine {

    /** Map of class to methods we've instrumented. */
    private static final ConcurrentMap<String, Collection<Method>> classToTracedMethods = Maps.newConcurrentMap();

    /**
     * Percent of the total trace time, compared against the exclusive time of an instrumented
     * parent. A parent under 5% has its instrumentation removed.
     */
    private static final double CHAIN_THRESHOLD = 5.0d;

    /** The state of the discovery engine, which may change over time. */
    private static class DiscoveryEngineState {
        final int threshold;
        final Collection<String> packages;
        final Graph callGraph;
        final ConcurrentMap<String, ClassNode> classHierarchy;
        final boolean findTransactionStartPoints;

        /**
         * A non-empty old graph or hierarchy is reused by reference rather than copied. A null or
         * empty one is replaced with a fresh instance.
         */
        DiscoveryEngineState(int threshold, Collection<String> packages, boolean transactionDiscovery,
                CallGraph oldCallGraph, ConcurrentMap<String, ClassNode> oldClassHierarchy) {
            this.threshold = threshold;
            // Stored with slashes so that prefixes match internal class names, for example
            // "com.foo" becomes "com/foo".
            this.packages = fixSeparators(packages, "\\.", "/");
            this.findTransactionStartPoints = transactionDiscovery;

            if (oldCallGraph != null && oldCallGraph.getCallers().size() != 0) {
                callGraph = oldCallGraph;
            } else {
                callGraph = new CallGraph();
            }

            if (oldClassHierarchy != null && oldClassHierarchy.size() != 0) {
                classHierarchy = oldClassHierarchy;
            } else {
                classHierarchy = new ConcurrentHashMap<>();
            }
        }

        /**
         * Compares sizes and containment, so duplicates can make two different lists compare
         * equal.
         */
        boolean packageEquals(Collection<String> testPackages) {
            return (this.packages.size() == testPackages.size()) && this.packages.containsAll(testPackages);
        }
    }

    /**
     * Replaced as a whole, never mutated field by field. Readers copy it once into a local so that
     * one call sees a consistent threshold, graph and packages.
     */
    private volatile DiscoveryEngineState state;

    private Collection<MethodState> discoveredMethods = Sets.newConcurrentHashSet();

    /**
     * Methods already visited during reinstrumentation.
     */
    private Collection<ClassMethodSignature> visitedMethods;

    /** The single point from which reinstrumentation requests are generated. */
    private Retransformer retransformer;

    private Set<String> ignoreTransactionDiscoveryClassContains;
    private Set<String> ignoreTransactionDiscoveryMethodStartsWith;

    public DiscoveryEngineImpl(int threshold, Collection<String> packages,
            Collection<String> ignoreTransactionDiscoveryClassContains,
            Collection<String> ignoreTransactionDiscoveryMethodStartsWith, boolean findTransactionStartPoints,
            Retransformer retransformer) {

        this.retransformer = retransformer;
        // Both ignore sets stay empty unless transaction discovery is on, so shouldIgnore then
        // matches nothing.
        this.ignoreTransactionDiscoveryClassContains = new HashSet<>();
        this.ignoreTransactionDiscoveryMethodStartsWith = new HashSet<>();
        this.visitedMethods = Sets.newConcurrentHashSet();

        if (findTransactionStartPoints) {
            this.ignoreTransactionDiscoveryClassContains.addAll(ignoreTransactionDiscoveryClassContains);
            this.ignoreTransactionDiscoveryMethodStartsWith.addAll(ignoreTransactionDiscoveryMethodStartsWith);
        }

        state = new DiscoveryEngineState(threshold, packages, findTransactionStartPoints, null, null);
    }

    @Override
    public Collection<Method> getTracedMethods(String className) {
        Collection<Method> methods = classToTracedMethods.get(className);
        // Returns a copy, so callers cannot change the shared traced set.
        return methods != null ? Sets.newHashSet(methods) : Collections.<Method> emptySet();
    }

    @Override
    public Collection<ClassMethodSig> discoverSlowestTrace(long totalTimeNs, Tracer rootTracer,
            Collection<Tracer> tracers) {
        // Read once, so a concurrent setState cannot mix old and new settings within this call.
        DiscoveryEngineState localState = state;
        // Zero or negative totals would make the percent division meaningless. Zero would give
        // infinity or NaN.
        if (totalTimeNs <= 0) {
            return Collections.emptyList();
        }

        /* Find the slowest tracer with the biggest exclusive duration. */
        Tracer slowestTracer = findSlowestTracer(rootTracer, tracers);

        if (slowestTracer == null) {
            return Collections.emptyList();
        }
        // For example, 30 ms exclusive out of a 200 ms total gives 15.0.
        float percentDuration = computePercentDuration(slowestTracer, totalTimeNs);

        /*
         * This trace is not slow enough to reinstrument or we aren't
         * accumulating enough data yet
         */
        if (percentDuration < localState.threshold) {
            return Collections.emptyList();
        }

        /*
         * If we have a parent tracer to compare against and this parent tracer
         * has been instrumented, then compare the parent tracer percent
         * duration against the current tracer percent duration.
         */
        Tracer parentTracer = slowestTracer.getParentTracer();
        if (parentTracer != null) {
            /*
             * Do we have this tracer instrumented? After the first trace in an
             * Agent instance we'll always have a MethodState. This prevents us
             * from trying to remove instrumentation we haven't added.
             */
            ClassMethodSig classMethodSig = new ClassMethodSig(parentTracer.getClassMethodSignature());
            // MethodState equality is assumed to use the signature together with the threshold. A
            // method discovered under an older threshold is therefore not found here.
            MethodState methodState = new MethodState(classMethodSig, localState.threshold);
            if (discoveredMethods.contains(methodState)) {
                float parentPercentDuration = computePercentDuration(parentTracer, totalTimeNs);

                /*
                 * Should we remove our instrumentation from our parent method?
                 */
                if (parentPercentDuration < CHAIN_THRESHOLD) {
                    removeInstrumentation(classMethodSig, parentPercentDuration);
                }
            }
        }

        /*
         * Queue all classes and methods instrumented as a result of the method
         * that we're instrumenting
         */
        ClassMethodSig sig = new ClassMethodSig(slowestTracer.getClassMethodSignature());
        Collection<ClassMethodSig> children = localState.callGraph.getMethodsCalledBy(sig);

        Collection<ClassMethodSig> possibleInstrumentation = new ArrayList<>();
        // Methods that are already traced are skipped so they are not queued again.
        for (ClassMethodSig child : children) {
            if (!instrumented(child)) {
                possibleInstrumentation.add(child);
            }
        }

        // Marks the method so findSlowestTracer skips it on later traces. The set is cleared when
        // the state changes.
        visitedMethods.add(slowestTracer.getClassMethodSignature());
        return queueRetransformNewTrace(possibleInstrumentation);
    }

    private Tracer findSlowestTracer(Tracer rootTracer, Collection<Tracer> tracers) {
        // Methods already visited are never picked, so each slow method is expanded only once. The
        // result is null when every tracer has been visited.
        Tracer slowestTracer = (visitedMethods.contains(rootTracer.getClassMethodSignature())) ? null : rootTracer;
        for (Tracer tracer : tracers) {
            if (slowestTracer == null) {
                slowestTracer = (visitedMethods.contains(tracer.getClassMethodSignature())) ? null : tracer;
                continue;
            }
            // Strictly greater, so on a tie the earlier tracer wins.
            if (((slowestTracer.getExclusiveDuration() < tracer.getExclusiveDuration())
                    && (!visitedMethods.contains(tracer.getClassMethodSignature())))) {
                slowestTracer = tracer;
            }
        }
        return slowestTracer;
    }

    @Override
    public Collection<ClassMethodSig> getFilteredTransactionStartPoints() {
        Map<String, ClassNode> classHierarchyGraph = getClassHierarchyGraph();
        Collection<ClassMethodSig> allTransactionStartPoints = getCallGraph().getTransactionStartPoints();
        Collection<ClassMethodSig> nonLeafNodeTransactionStartPoints = filterOutLeafNodes(allTransactionStartPoints);

        /*
         * Only methods of classes that are not a subclass or implementor of
         * another class in the hierarchy graph are considered start points.
         */
        Set<String> sources = classHierarchyGraph.keySet();
        Set<String> destinations = Sets.newHashSet();
        for (ClassNode clazz : classHierarchyGraph.values()) {
            destinations.addAll(clazz.getSubClasses());
        }

        Collection<String> classTransactionStartPoints = Sets.newHashSet();
        // Copied out of the view, because Sets.difference is live over both sets.
        classTransactionStartPoints.addAll(Sets.difference(sources, destinations));

        Collection<ClassMethodSig> filteredTransactionStartPoints = Sets.newHashSet();
        for (ClassMethodSig filteredTransactionStartPoint : nonLeafNodeTransactionStartPoints) {
            if (classTransactionStartPoints.contains(filteredTransactionStartPoint.getClassName())
                    && !shouldIgnore(filteredTransactionStartPoint.getMethodName(),
                            filteredTransactionStartPoint.getClassName())) {
                filteredTransactionStartPoints.add(filteredTransactionStartPoint);
            }
        }
        return filteredTransactionStartPoints;
    }

    /**
     * Checks if the method is instrumented or not using org.objectweb.Method.
     * 
     * @param child
     *            The child method to check
     * 
     * @return true if the method is instrumented; false otherwise
     */
    private boolean instrumented(ClassMethodSig child) {
        Collection<Method> tracedMethods = classToTracedMethods.get(child.getClassName());
        return (tracedMethods != null)
                && tracedMethods.contains(new Method(child.getMethodName(), child.getMethodDesc()));
    }

    /**
     * Compute the percent duration of the supplied tracer against the given
     * total time in nanos.
     * 
     * @param tracer
     *            tracer to compute percent duration against the supplied total
     *            time
     * @param totalTimeNs
     *            total time to compare the supplied tracer duration against
     * @return the percent duration
     */
    private float computePercentDuration(Tracer tracer, long totalTimeNs) {
        // Percent time exclusively spent in this tracer
        return (100f * tracer.getExclusiveDuration()) / totalTimeNs;
    }

    @Override
    public Collection<MethodState> getDiscoveredMethods() {
        return discoveredMethods;
    }

    /**
     * Returns the configured package list, using slashes as separators.
     */
    public Collection<String> getConfiguredPackages() {
        return state.packages;
    }

    /**
     * Converts package names between the source code format (periods) and the
     * internal class file format (slashes) by replacing each match of the given
     * regular expression.
     */
    private static Collection<String> fixSeparators(Collection<String> packages, String replace, String with) {
        Collection<String> result = new ArrayList<>(packages.size());
        for (String s : packages) {
            result.add(s.replaceAll(replace, with));
        }
        return result;
    }

    private static class DiscoverableClassScanner implements ClassMatchVisitorFactory {

        private final Collection<String> packages;

        DiscoverableClassScanner(Collection<String> packages) {
            // Converts the internal format to the format used by Class.getName().
            this.packages = fixSeparators(packages, "/", ".");
        }

        @Override
        public ClassVisitor newClassMatchVisitor(ClassLoader loader, Class<?> classBeingRedefined, ClassReader reader,
                ClassVisitor cv, InstrumentationContext context) {
            // Package names here use dots, so a class matches on a prefix of getName().
            for (String p : packages) {
                if (classBeingRedefined.getName().startsWith(p)) {
                    // Only the match is recorded; returning null adds no visitor. The match makes
                    // the class eligible for immediate retransformation.
                    context.putMatch(this, OptimizedClassMatcher.Match.NOOP_MATCH);
                    break;
                }
            }
            return null;
        }
    }

    @Override
    public void initialize(int threshold, Collection<String> packages, boolean findTransactionStartPoints) {
        Agent.LOG.log(Level.FINEST, "Initializing discovery engine");
        // Discards the old graph and hierarchy, because null is passed for both.
        state = new DiscoveryEngineState(threshold, packages, findTransactionStartPoints, null, null);
        // Retransform any already loaded classes there might be in the packages
        // of interest.
        retransformMatchingPackageClasses(packages);
    }

    @Override
    public void setState(int threshold, Collection<String> packages, boolean findTransactionStartPoints) {
        Agent.LOG.log(Level.FINEST, "Setting state for discovery engine");
        DiscoveryEngineState oldState = state;

        // Only removed packages are used below. The added set is computed but has no effect here.
        // The old state holds its packages with slashes, so the new ones are compared in that form.
        Collection<String> slashPackages = fixSeparators(packages, "\\.", "/");
        List<Set<String>> removedAndAddedPackages = getRemovedAndAddedPackages(oldState.packages, slashPackages);
        Set<String> removedPackages = removedAndAddedPackages.get(0);
        Set<String> addedPackages = removedAndAddedPackages.get(1);

        // The old graph and hierarchy are pruned in place, so readers of the old state see the
        // removals as well.
        CallGraph newGraph = (CallGraph) oldState.callGraph;
        ConcurrentMap<String, ClassNode> newClassHierarchy = oldState.classHierarchy;

        for (String s : removedPackages) {
            newGraph.filterRemovedPackages(s);
            removeClassesFromClassHierarchyGraph(newClassHierarchy, s);
        }

        // When only the threshold changes, no retransform is needed. The cached graph is kept, and
        // visited methods are reset so that slow methods can be re-evaluated.
        if ((oldState.threshold != threshold) && (oldState.packageEquals(slashPackages))
                && (oldState.findTransactionStartPoints == findTransactionStartPoints)) {
            // Only the threshold is changing
            state = new DiscoveryEngineState(threshold, packages, findTransactionStartPoints,
                    (CallGraph) oldState.callGraph, oldState.classHierarchy);
            visitedMethods.clear();
        } else {
            // Some other state is changing, so keep the pruned graph and
            // retransform the classes of the configured packages.
            state = new DiscoveryEngineState(threshold, packages, findTransactionStartPoints, newGraph, newClassHierarchy);
            // The other path retransforms loaded classes so that the new packages or discovery
            // setting are applied.
            retransformMatchingPackageClasses(packages);
            visitedMethods.clear();
        }
    }

    /**
     * Retransforms any pre-loaded classes there might be whose names start with
     * the same package names.
     */
    private void retransformMatchingPackageClasses(Collection<String> packages) {
        // Skipped when there are no packages, which avoids fetching every loaded class for
        // nothing.
        if (packages.isEmpty()) {
            return;
        }

        Class<?>[] allLoadedClasses = ServiceFactory.getAgent().getInstrumentation().getAllLoadedClasses();
        // Holds a single scanner.
        Set<ClassMatchVisitorFactory> matchers = new HashSet<>(2);
        matchers.add(new DiscoverableClassScanner(packages));
        ServiceFactory.getClassTransformerService().retransformMatchingClassesImmediately(allLoadedClasses, matchers);
    }

    private void removeClassesFromClassHierarchyGraph(ConcurrentMap<String, ClassNode> newClassHierarchy,
            String packageName) {
        Iterator<Map.Entry<String, ClassNode>> i = newClassHierarchy.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, ClassNode> next = i.next();
            // Prefix match on the slash-form package name. A package "a/b" also drops "a/bc"
            // classes.
            if (next.getKey().startsWith(packageName)) {
                // Class has been removed, drop it
                i.remove();
            } else {
                // Is class a sub-class anywhere?
                ClassNode node = next.getValue();
                // Mutated through the iterator. This assumes getSubClasses returns the node's live
                // collection.
                Collection<String> subClasses = node.getSubClasses();
                Iterator<String> j = subClasses.iterator();
                while (j.hasNext()) {
                    String subClass = j.next();
                    if (subClass.startsWith(packageName)) {
                        // Drop it
                        j.remove();
                    }
                }
            }
        }
    }

    @Override
    public Graph getCallGraph() {
        return state.callGraph;
    }

    @Override
    public int getThreshold() {
        return state.threshold;
    }

    @Override
    public boolean inPackages(String className) {
        for (String prefix : getConfiguredPackages()) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ConcurrentMap<String, ClassNode> getClassHierarchyGraph() {
        return state.classHierarchy;
    }

    /**
     * Queue a collection of new instrumentation that is the result of looking
     * at the call graph of a slow method.
     * 
     * @param newInstrumentation
     *            a collection of new instrumentation that is the result of
     *            looking at the call graph of a slow method
     */
    private Collection<ClassMethodSig> queueRetransformNewTrace(Collection<ClassMethodSig> newInstrumentation) {
        if (newInstrumentation.isEmpty()) {
            return Collections.emptyList();
        }

        DiscoveryEngineState localState = state;
        Set<Class<?>> classesToRetransform = Sets.newHashSet();
        Set<ClassMethodSig> result = Sets.newHashSet();
        for (ClassMethodSig cms : newInstrumentation) {
            boolean retransformThisClass = true;
            /*
             * If the class has known subclasses or implementors, the same
             * method is queued for each of them as well.
             */
            ClassNode classNode = localState.classHierarchy.get(cms.getClassName());
            // Recurses into each subclass with the same name and descriptor, so a whole hierarchy
            // is covered. The recursion ends only if the hierarchy has no cycles.
            if (classNode != null) {
                Collection<String> subClasses = classNode.getSubClasses();
                if (!subClasses.isEmpty()) {
                    Collection<ClassMethodSig> converted = new ArrayList<>();
                    for (String clazz : subClasses) {
                        ClassMethodSig newCms = new ClassMethodSig(clazz, cms.getMethodName(), cms.getMethodDesc());
                        converted.add(newCms);
                    }
                    result.addAll(queueRetransformNewTrace(converted));
                }
                // Do not retransform if it is an interface
                if (localState.classHierarchy.get(cms.getClassName()).isInterface()) {
                    retransformThisClass = false;
                }
            }

            if (retransformThisClass) {
                /*
                 * To avoid infinitely retracing if methods are not always
                 * called, maintain a list of methods to instrument.
                 */
                Method method = new Method(cms.getMethodName(), cms.getMethodDesc());
                Collection<Method> methods = Sets.newConcurrentHashSet();
                methods.add(method);
                // putIfAbsent followed by addAll merges with a concurrent insert without losing a
                // method.
                Collection<Method> existing = classToTracedMethods.putIfAbsent(cms.getClassName(), methods);
                if (existing != null) {
                    existing.addAll(methods);
                }
                Set<Class<?>> classes = localState.callGraph.reloadClassInClassloaders(cms);
                // Methods are recorded as discovered only when a loaded class was found to
                // retransform. They are still returned in the result either way.
                if (!classes.isEmpty()) {
                    classesToRetransform.addAll(classes);
                    // Track what we've discovered
                    discoveredMethods.add(new MethodState(cms, localState.threshold));
                }
                // Returned even when no class is loaded yet, so the method is still treated as
                // found.
                result.add(cms);
                Agent.LOG.log(Level.FINER, "Segment discovery found method to trace: {0}", cms);
            }
        }

        if (!classesToRetransform.isEmpty()) {
            queueForRetransform(classesToRetransform);
        }
        return result;
    }

    /** Needed for unit test access to the retransformer . */
    @VisibleForTesting
    public void setRetransformer(Retransformer retransformer) {
        this.retransformer = retransformer;
    }

    @VisibleForTesting
    public void clearDiscoveredMethods() {
        discoveredMethods.clear();
    }

    @VisibleForTesting
    public void clearTracedMethods() {
        classToTracedMethods.clear();
    }

    /** Queues the classes for reinstrumentation. */
    private void queueForRetransform(Set<Class<?>> classes) {
        if (Agent.LOG.isFinerEnabled()) {
            for (Class<?> cl : classes) {
                Agent.LOG.log(Level.FINER,
                        "Segment discovery queueing {0} for retransformation", cl.getName());
            }
        }
        retransformer.queueRetransform(classes);
    }

    /**
     * Given a classMethodSignature and a percentage of the total trace time
     * spent in this method we attempt to remove the instrumentation from this
     * method to remove or hopefully reduce the overhead of the agent if we've
     * been over instrumenting.
     * 
     * @param cms
     *            the method to remove instrumentation from
     * @param durationPercentageDifference
     *            the percentage of the total time spent in the method
     */
    private void removeInstrumentation(ClassMethodSig cms, float durationPercentageDifference) {

        DiscoveryEngineState localState = state;
        Collection<Method> methods = classToTracedMethods.get(cms.getClassName());

        if (methods == null) {
            Agent.LOG.log(Level.FINEST, "Unable to remove instrumentation {0} not in list of traced methods.", cms);
            return;
        }

        // Removal from the traced set happens first, so a retransform that follows leaves the
        // method unwrapped.
        boolean removed = methods.remove(new Method(cms.getMethodName(), cms.getMethodDesc()));
        if (!removed) {
            Agent.LOG.log(Level.FINEST, "Unable to schedule removal of instrumentation for method {0}.", cms);
            return;
        }

        Set<Class<?>> classes = localState.callGraph.reloadClassInClassloaders(cms);
        if (classes.isEmpty()) {
            Agent.LOG.log(Level.FINEST, "Unable to remove instrumentation from {0}", cms);
        } else {
            queueForRetransform(classes);
            // Uses the current threshold, so an entry stored under an older threshold stays in
            // place.
            discoveredMethods.remove(new MethodState(cms, localState.threshold));
            Agent.LOG.log(Level.FINEST,
                    "Removed instrumentation from {0} due to duration percentage difference: {1} < threshold: {2}", cms,
                    durationPercentageDifference, CHAIN_THRESHOLD);
        }
    }

    /**
     * Filters out those methods in the collection of transaction start points
     * parameter that have no calls from the method.
     * 
     * @param allTransactionStartPoints
     *            a collection of all methods that could start a transaction
     * 
     * @return a set of collection start points
     */
    private Collection<ClassMethodSig> filterOutLeafNodes(Collection<ClassMethodSig> allTransactionStartPoints) {
        Collection<ClassMethodSig> transactionStartPointsToRemove = Sets.newHashSet();
        for (ClassMethodSig sig : allTransactionStartPoints) {
            // A start point that calls nothing recorded in the graph is dropped.
            if (getCallGraph().getMethodsCalledBy(sig).isEmpty()) {
                transactionStartPointsToRemove.add(sig);
            }
        }
        Collection<ClassMethodSig> filteredTransactionStartPoints = Sets.newHashSet(allTransactionStartPoints);
        filteredTransactionStartPoints.removeAll(transactionStartPointsToRemove);
        return filteredTransactionStartPoints;
    }

    /**
     * Returns true iff a {@link ClassMethodSig} matches a pattern for methods
     * to ignore when determining transaction start points.
     * 
     * @return true iff a {@link ClassMethodSig} matches a pattern for methods
     *         to ignore when determining transaction start points
     */
    private boolean shouldIgnore(String methodName, String className) {
        // Method-name prefixes only. Class names are checked with the substring loop below.
        for (String prefix : ignoreTransactionDiscoveryMethodStartsWith) {
            if (methodName.startsWith(prefix)) {
                return true;
            }
        }
        for (String subString : ignoreTransactionDiscoveryClassContains) {
            // Look for the substring in both methodName and className
            if (methodName.contains(subString) || className.contains(subString)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns List<Set<String>> where element 0 is packages that have been removed, and element 1 is packages that have been added.
     */
    private List<Set<String>> getRemovedAndAddedPackages(Collection<String> oldPackages, Collection<String> newPackages) {
        // Set differences, for example old {a,b} and new {b,c} give removed {a} and added {c}.
        Set<String> removedPackages = new HashSet<String>(oldPackages);
        Set<String> addedPackages = new HashSet<String>(newPackages);

        removedPackages.removeAll(addedPackages);
        addedPackages.removeAll(oldPackages);

        return new ArrayList<Set<String>>(Arrays.asList(removedPackages, addedPackages));
    }
}
