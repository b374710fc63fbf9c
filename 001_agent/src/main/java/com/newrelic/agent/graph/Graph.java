package com.newrelic.agent.graph;

import java.util.Collection;
import java.util.Set;

/**
 * The methods seen in loaded classes, which methods each calls, and the class loaders of their classes.
 */
public interface Graph
{
  void addSource(ClassMethodSig source);

  void addSourceAndDestination(ClassMethodSig source, ClassMethodSig destination);

  void addClassLoaderEntry(String name, ClassLoader loader);

  Collection<ClassMethodSig> getMethodsCalledBy(ClassMethodSig source);

  Collection<ClassMethodSig> getTransactionStartPoints();

  Set<Class<?>> reloadClassInClassloaders(ClassMethodSig cms);
}
