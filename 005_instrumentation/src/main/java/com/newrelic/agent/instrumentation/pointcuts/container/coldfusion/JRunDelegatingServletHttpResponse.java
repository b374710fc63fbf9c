/*
 * Adapts the response held by a JRunServletConnection to the agent's HttpResponse, fetching the
 * response object from the connection on every call. The status comes straight from the
 * connection, and a failure is logged and turned into 0. Header writes and the content type go
 * through the response only when it implements the matching servlet interface; otherwise they do
 * nothing or return null. The status message is always null.
 */
package com.newrelic.agent.instrumentation.pointcuts.container.coldfusion;

import com.newrelic.agent.Agent;
import com.newrelic.agent.tracers.servlet.HttpResponse;
import com.newrelic.agent.tracers.servlet.HttpServletResponse;
import com.newrelic.agent.tracers.servlet.HttpServletResponse24;

import java.text.MessageFormat;
import java.util.logging.Level;

public class JRunDelegatingServletHttpResponse implements HttpResponse
{
    private final ColdFusionDispatcherPointCut.JRunServletConnection servletConnection;

    private JRunDelegatingServletHttpResponse(ColdFusionDispatcherPointCut.JRunServletConnection servletConnection)
    {
	this.servletConnection = servletConnection;
    }

    public int _nr_getResponseStatus() throws Exception
    {
	try
	{
	    return servletConnection._nr_getResponseStatus();
	}
	catch (Exception e)
	{
	    // Logged with a stack trace only at FINEST, otherwise at FINER without one; callers then
	    // see status 0 instead of an exception.
	    String msg = MessageFormat.format("Exception calling getStatus(): {0}", e);
	    if (Agent.LOG.isLoggable(Level.FINEST))
	    {
		Agent.LOG.log(Level.FINEST, msg, e);
	    }
	    else
	    {
		Agent.LOG.finer(msg);
	    }
	    return 0;
	}
    }

    public String _nr_getResponseStatusMessage() throws Exception
    {
	return null;
    }

    public void _nr_setHeader(String name, String value)
    {
	HttpServletResponse delegate = getDelegate();
	// Silently drops the header when the response object is not an HttpServletResponse.
	if (delegate == null)
	{ return; }
	delegate.setHeader(name, value);
    }

    public String _nr_getContentType() throws Exception
    {
	HttpServletResponse24 delegate = get24Delegate();
	if (delegate == null)
	{ return null; }
	return delegate.getContentType();
    }

    protected HttpServletResponse getDelegate()
    {
	Object wrapper = getResponseWrapper();
	if (wrapper instanceof HttpServletResponse)
	{
	    return (HttpServletResponse) wrapper;
	}
	return null;
    }

    /**
     * A response that does not implement HttpServletResponse24 makes _nr_getContentType return
     * null.
     */
    protected HttpServletResponse24 get24Delegate()
    {
	Object wrapper = getResponseWrapper();
	if (wrapper instanceof HttpServletResponse24)
	{
	    return (HttpServletResponse24) wrapper;
	}
	return null;
    }

    private Object getResponseWrapper()
    {
	return servletConnection._nr_getResponse();
    }

    public static HttpResponse create(ColdFusionDispatcherPointCut.JRunServletConnection servletConnection)
    {
	return new JRunDelegatingServletHttpResponse(servletConnection);
    }
}
