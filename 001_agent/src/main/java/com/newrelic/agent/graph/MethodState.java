package com.newrelic.agent.graph;

/**
 * A method that discovery instrumented, with the threshold in force when it did. Equal for the same method and
 * threshold.
 */
public class MethodState
{
  private final ClassMethodSig classMethodSig;
  private final int threshold;

  public MethodState(ClassMethodSig classMethodSig, int threshold) {
    this.classMethodSig = classMethodSig;
    this.threshold = threshold;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MethodState)) {
      return false;
    }
    MethodState that = (MethodState) o;
    return this.threshold == that.threshold && this.classMethodSig.equals(that.classMethodSig);
  }

  public int hashCode() {
    return 31 * this.classMethodSig.hashCode() + this.threshold;
  }
}
