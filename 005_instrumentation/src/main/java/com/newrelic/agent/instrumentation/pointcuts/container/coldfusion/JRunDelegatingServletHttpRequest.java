/*
 * Adapts the request held by a JRunServletConnection to the agent's request abstraction by
 * supplying the four delegates the base class asks for. Each getter fetches the request again from
 * the connection. It returns the request only when it implements the requested interface, and
 * otherwise null. A request without servlet 3.0 or extension support therefore yields null for
 * those delegates. Instances are made only through create.
 */
package com.newrelic.agent.instrumentation.pointcuts.container.coldfusion;

import com.newrelic.agent.tracers.servlet.AbstractDelegatingServletHttpRequest;
import com.newrelic.agent.tracers.servlet.HttpRequest;
import com.newrelic.agent.tracers.servlet.HttpServletRequest;
import com.newrelic.agent.tracers.servlet.HttpServletRequestExtension;
import com.newrelic.agent.tracers.servlet.ServletRequest30;
import com.newrelic.agent.tracers.servlet.ServletRequest30Extension;

public class JRunDelegatingServletHttpRequest extends AbstractDelegatingServletHttpRequest
{

    private final ColdFusionDispatcherPointCut.JRunServletConnection servletConnection;

    private JRunDelegatingServletHttpRequest(ColdFusionDispatcherPointCut.JRunServletConnection servletConnection)
    {
	this.servletConnection = servletConnection;
    }

    @Override
    protected HttpServletRequest getDelegate()
    {
	// Read again on every call rather than cached, so each delegate reflects whatever the
	// connection returns at that moment.
	Object wrapper = getRequestWrapper();
	if (wrapper instanceof HttpServletRequest)
	{
	    return (HttpServletRequest) wrapper;
	}
	return null;
    }

    @Override
    protected HttpServletRequestExtension getExtensionDelegate()
    {
	Object wrapper = getRequestWrapper();
	if (wrapper instanceof HttpServletRequestExtension)
	{
	    return (HttpServletRequestExtension) wrapper;
	}
	return null;
    }

    @Override
    protected ServletRequest30 getDelegate30()
    {
	Object wrapper = getRequestWrapper();
	if (wrapper instanceof ServletRequest30)
	{
	    return (ServletRequest30) wrapper;
	}
	return null;
    }

    @Override
    protected ServletRequest30Extension getExtensionDelegate30()
    {
	Object wrapper = getRequestWrapper();
	if (wrapper instanceof ServletRequest30Extension)
	{
	    return (ServletRequest30Extension) wrapper;
	}
	return null;
    }

    private Object getRequestWrapper()
    {
	return servletConnection._nr_getRequest();
    }

    /**
     * Returns the adapter typed as HttpRequest; the connection is stored as given, with no null
     * check.
     */
    public static HttpRequest create(ColdFusionDispatcherPointCut.JRunServletConnection servletConnection)
    {
	return new JRunDelegatingServletHttpRequest(servletConnection);
    }
}
