package com.newrelic.agent.instrumentation;

/**
 * Contract for tracer factories that identify themselves by integer ID.
 */
public interface BootstrapClassTracerFactory {
  /**
   * Return the ID for this tracer factory.
   * 
   * @return An ID for this tracer factory.
   */
  public int getTracerFactoryId();  
}
