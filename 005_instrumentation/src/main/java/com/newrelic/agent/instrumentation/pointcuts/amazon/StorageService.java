/*
 * Gives agent code getEndpoint on the StorageService class named in the annotation.
 */
package com.newrelic.agent.instrumentation.pointcuts.amazon;

import com.newrelic.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "org/jets3t/service/StorageService")
public interface StorageService
{

    public String getEndpoint();
}
