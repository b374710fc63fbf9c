/*
 * Gives agent code one getValue view over both Header classes named in the annotation.
 */
package com.newrelic.agent.instrumentation.pointcuts.commons;

import com.newrelic.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = { "org/apache/http/Header", "com/newrelic/org/apache/commons/httpclient/Header" })
public interface Header
{
    public String getValue();
}
