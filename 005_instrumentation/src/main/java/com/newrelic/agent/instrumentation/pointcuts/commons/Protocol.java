/*
 * Gives agent code getScheme on the Protocol class named in the annotation.
 */
package com.newrelic.agent.instrumentation.pointcuts.commons;

import com.newrelic.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "com/newrelic/org/apache/commons/httpclient/protocol/Protocol")
public interface Protocol
{

    public String getScheme();
}
