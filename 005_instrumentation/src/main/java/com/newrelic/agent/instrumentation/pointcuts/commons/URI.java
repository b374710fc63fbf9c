/*
 * Gives agent code the scheme, host, port and path of the URI class named in the annotation.
 */
package com.newrelic.agent.instrumentation.pointcuts.commons;

import com.newrelic.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "com/newrelic/org/apache/commons/httpclient/URI")
public interface URI
{

    public String getScheme();

    public String getHost();

    public int getPort();

    public String getPath();
}
