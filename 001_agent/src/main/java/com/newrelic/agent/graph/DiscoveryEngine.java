/*
 * Declares the operations of a method discovery engine. It is set up through initialize or
 * setState with a threshold, a package list and an enabled flag. It exposes the call graph, the
 * class hierarchy map and discovered methods, and finds slowest-trace methods and filtered
 * transaction start points.
 */
package com.newrelic.agent.graph;

import com.newrelic.agent.deps.org.objectweb.asm.commons.Method;
import com.newrelic.agent.tracers.Tracer;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

public interface DiscoveryEngine
{
  Collection<Method> getTracedMethods(String className);

  Collection<ClassMethodSig> discoverSlowestTrace(long duration, Tracer rootTracer, Collection<Tracer> tracers);

  Collection<ClassMethodSig> getFilteredTransactionStartPoints();

  Collection<MethodState> getDiscoveredMethods();

  void setState(int threshold, Collection<String> packages, boolean enabled);

  Graph getCallGraph();

  ConcurrentMap<String, ClassNode> getClassHierarchyGraph();

  int getThreshold();

  boolean inPackages(String className);

  void initialize(int threshold, Collection<String> packages, boolean enabled);
}
