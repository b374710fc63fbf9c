package com.newrelic.agent.graph;

import com.newrelic.agent.deps.org.objectweb.asm.commons.Method;
import com.newrelic.agent.tracers.Tracer;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

/**
 * initialize and setState take the same threshold, package list and enabled flag.
 */
public abstract interface DiscoveryEngine
{
  public abstract Collection<Method> getTracedMethods(String className);

  public abstract Collection<ClassMethodSig> discoverSlowestTrace(long duration, Tracer rootTracer, Collection<Tracer> tracers);

  public abstract Collection<ClassMethodSig> getFilteredTransactionStartPoints();

  public abstract Collection<MethodState> getDiscoveredMethods();

  public abstract void setState(int threshold, Collection<String> packages, boolean enabled);

  public abstract Graph getCallGraph();

  public abstract ConcurrentMap<String, ClassNode> getClassHierarchyGraph();

  public abstract int getThreshold();

  public abstract boolean inPackages(String className);

  public abstract void initialize(int threshold, Collection<String> packages, boolean enabled);
}
