/*
 * Names a method by class name, method name and descriptor, and serves as the node key in the call
 * graph. Building one from a ClassMethodSignature turns dots into slashes, and
 * getClassNameWithDots reverses that. Equality and hashing cover the three strings only, so the
 * mutable start-point flag never changes where an instance sits in a hash map.
 */
package com.newrelic.agent.graph;

import com.newrelic.agent.tracers.ClassMethodSignature;

import java.text.MessageFormat;

public class ClassMethodSig
{
  private final String className;
  private final String methodName;
  private final String methodDesc;
  /**
   * The only mutable field, and it is left out of equals and hashCode, so setting it on a map key
   * keeps lookups working.
   */
  private boolean transactionStartPoint;

  public ClassMethodSig(String className, String methodName, String methodDesc)
  {
    this(className, methodName, methodDesc, false);
  }

  public ClassMethodSig(ClassMethodSignature cms) {
    this(cms.getClassName().replace('.', '/'), cms.getMethodName(), cms.getMethodDesc());
  }

  public ClassMethodSig(String className, String methodName, String methodDesc, boolean transactionStartPoint) {
    // All three parts are required because equals and hashCode dereference them without null
    // checks.
    if ((className == null) || (methodName == null) || (methodDesc == null)) {
      throw new IllegalArgumentException(MessageFormat.format("className {0}, methodName {1} and methodDesc {2} must not be null", className, methodName, methodDesc));
    }

    this.className = className;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    this.transactionStartPoint = transactionStartPoint;
  }

  public String getClassName() {
    return this.className;
  }

  public String getMethodName() {
    return this.methodName;
  }

  public String getMethodDesc() {
    return this.methodDesc;
  }

  public boolean isTransactionStartPoint() {
    return this.transactionStartPoint;
  }

  public void setTransactionStartPoint(boolean transactionStartPoint) {
    this.transactionStartPoint = transactionStartPoint;
  }

  public String getClassNameWithDots() {
    return this.className.replace('/', '.');
  }

  public String toString()
  {
    // Example: class com/foo/Bar, method run and descriptor ()V print as com/foo/Bar:run:()V.
    return this.className + ":" + this.methodName + ":" + this.methodDesc;
  }

  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ClassMethodSig)) {
      return false;
    }

    ClassMethodSig that = (ClassMethodSig)o;

    if (!this.className.equals(that.className)) {
      return false;
    }
    if (!this.methodName.equals(that.methodName)) {
      return false;
    }
    return this.methodDesc.equals(that.methodDesc);
  }

  public int hashCode()
  {
    // Combines the three string hashes with the usual multiplier of 31, matching the fields that
    // equals compares.
    int result = this.className.hashCode();
    result = 31 * result + this.methodName.hashCode();
    result = 31 * result + this.methodDesc.hashCode();
    return result;
  }
}
