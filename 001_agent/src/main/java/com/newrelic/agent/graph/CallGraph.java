/*
 * Records which traced methods call which, as a concurrent map from each caller signature to a
 * concurrent set of callee signatures. For each class name it also keeps a weak-keyed, weak-valued
 * cache of the class loaders reported for that class. Callers whose method name is in the ignore
 * set are not recorded. getTransactionStartPoints derives entry points as callers that never
 * appear as callees. filterRemovedPackages prunes keys and callees by class-name prefix, and
 * reloadClassInClassloaders loads a signature's class again in each loader still held.
 */
package com.newrelic.agent.graph;

import com.newrelic.agent.Agent;
import com.newrelic.agent.deps.com.google.common.cache.Cache;
import com.newrelic.agent.deps.com.google.common.cache.CacheBuilder;
import com.newrelic.agent.deps.com.google.common.collect.Maps;
import com.newrelic.agent.deps.com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

public class CallGraph
  implements Graph
{
  /**
   * Checked only against the caller's method name, so callees with these names can still be added
   * to a set.
   */
  private final Set<String> ignoreExactName = Sets.newHashSet("toString", "equals", "hashCode", "clone", "<init>", "<clinit>");

  private final ConcurrentMap<ClassMethodSig, Set<ClassMethodSig>> graph = Maps.newConcurrentMap();

  private final ConcurrentMap<String, Cache<ClassLoader, ClassLoader>> classloaders = Maps.newConcurrentMap();

  public void addSource(ClassMethodSig source)
  {
    if (shouldIgnore(source.getMethodName())) {
      Agent.LOG.log(Level.FINEST, "ignoring source: {0}", source);
      return;
    }

    createSource(source);
  }

  public void addSourceAndDestination(ClassMethodSig source, ClassMethodSig destination) {
    // The contains pre-check only avoids logging a duplicate as newly added; the set itself would
    // already ignore a duplicate.
    if ((!shouldIgnore(source.getMethodName())) && ((this.graph.get(source) == null) || (!this.graph.get(source).contains(destination)))) {
      createSource(source).add(destination);
      Agent.LOG.log(Level.FINEST, "added destination: {0}, to source: {1}", destination, source);
    } else {
      Agent.LOG.log(Level.FINEST, "ignoring destination: {0} to source: {1}", destination, source);
    }
  }

  private Set<ClassMethodSig> createSource(ClassMethodSig source)
  {
    // putIfAbsent keeps the first set stored for a source, so threads that race here all add to
    // that same set; a spare new set is simply dropped.
    Set<ClassMethodSig> newSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
    Set<ClassMethodSig> result = this.graph.putIfAbsent(source, newSet);
    if (result == null) {
      Agent.LOG.log(Level.FINEST, "added source: {0}", source);
      return newSet;
    }
    return result;
  }

  private boolean shouldIgnore(String methodName) {
    return this.ignoreExactName.contains(methodName);
  }

  public Set<ClassMethodSig> getCallers() {
    // A live view of the map's keys, not a copy, so later additions and removals show through it.
    return this.graph.keySet();
  }

  public void addClassLoaderEntry(String name, ClassLoader loader)
  {
    // Same putIfAbsent pattern as createSource. Weak keys and weak values let loaders be
    // collected, and the loader always goes into whichever cache ends up stored under the name.
    Cache<ClassLoader, ClassLoader> newLoaders = CacheBuilder.newBuilder().weakKeys().weakValues().build();

    Cache<ClassLoader, ClassLoader> existingLoaders = this.classloaders.putIfAbsent(name, newLoaders);
    if (existingLoaders != null) {
      existingLoaders.put(loader, loader);
    } else
      newLoaders.put(loader, loader);
  }

  public Collection<ClassMethodSig> getMethodsCalledBy(ClassMethodSig source)
  {
    Agent.LOG.log(Level.FINEST, "get methods on source: {0}", source);

    Set<ClassMethodSig> classMethodSigs = this.graph.get(source);
    // Unknown sources get an empty set instead of null.
    return classMethodSigs == null ? Collections.emptySet() : classMethodSigs;
  }

  public Collection<ClassMethodSig> getTransactionStartPoints()
  {
    // Example: A calls B and B calls C gives sources {A, B} and destinations {B, C}, so the only
    // start point is A.
    Set<ClassMethodSig> sources = this.graph.keySet();
    Set<ClassMethodSig> destinations = Sets.newHashSet();
    for (Set<ClassMethodSig> list : this.graph.values()) {
      destinations.addAll(list);
    }
    // sources that are never called from another traced method
    Set<ClassMethodSig> transactionStartPoints = Sets.difference(sources, destinations);

    // Sets.difference returns a view over the live key set, and each start point is flagged on the
    // key object itself.
    for (ClassMethodSig cms : transactionStartPoints) {
      cms.setTransactionStartPoint(true);
    }

    return transactionStartPoints;
  }

  public void filterRemovedPackages(String packageName)
  {
    Iterator<Map.Entry<ClassMethodSig, Set<ClassMethodSig>>> i = this.graph.entrySet().iterator();

    while (i.hasNext()) {
      Map.Entry<ClassMethodSig, Set<ClassMethodSig>> entry = i.next();

      // Plain prefix match: a prefix of com/foo also removes entries for classes under com/foobar.
      if (entry.getKey().getClassName().startsWith(packageName)) {
        // Dropping a caller's entry drops its callee set too; callers that remain only have their
        // matching callees removed.
        i.remove();
      } else {
        Iterator<ClassMethodSig> iterator = entry.getValue().iterator();
        while (iterator.hasNext()) {
          ClassMethodSig cms = iterator.next();
          if (cms.getClassName().startsWith(packageName))
            iterator.remove();
        }
      }
    }
  }

  public Set<Class<?>> reloadClassInClassloaders(ClassMethodSig cms)
  {
    // Looked up by getClassName(), so the name given to addClassLoaderEntry must be in the same
    // form to be found.
    Cache<ClassLoader, ClassLoader> loaderReferences = this.classloaders.get(cms.getClassName());
    if ((loaderReferences == null) || (loaderReferences.asMap().isEmpty())) {
      return Collections.emptySet();
    }
    Set<Class<?>> classes = new HashSet<>();
    for (ClassLoader loaderReference : loaderReferences.asMap().values()) {
      // Weakly held loaders may already be cleared; a loader that cannot find the class is logged
      // and skipped, so the result can hold fewer classes than there are loaders.
      if (loaderReference != null)
        try {
          classes.add(loaderReference.loadClass(cms.getClassNameWithDots()));
        } catch (ClassNotFoundException e) {
          Agent.LOG.log(Level.FINEST, e, "Could not load class {0}", cms.getClassNameWithDots());
        }
    }
    return classes;
  }
}
