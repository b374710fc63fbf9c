/*
 * Hooks the three-argument execute of AbstractHttpClient so each outbound request gets a tracer
 * built from its host, its URI and the intercepted method name. getTracerImpl takes the host from
 * the first argument and the URI from the second through the nested interfaces. On any failure it
 * logs and falls back to defaults. It then adds the cross process headers to the request before
 * handing off to the superclass getTracer. The nested interfaces tie agent-side types to the
 * HttpClient classes named in their annotations.
 */
package com.newrelic.agent.instrumentation.pointcuts.commons;

import com.newrelic.agent.Agent;
import com.newrelic.agent.Transaction;
import com.newrelic.agent.instrumentation.ClassTransformer;
import com.newrelic.agent.instrumentation.FieldAccessor;
import com.newrelic.agent.instrumentation.InstrumentUtils;
import com.newrelic.agent.instrumentation.InterfaceMapper;
import com.newrelic.agent.instrumentation.InterfaceMixin;
import com.newrelic.agent.instrumentation.MethodMapper;
import com.newrelic.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.newrelic.agent.instrumentation.pointcuts.PointCut;
import com.newrelic.agent.logging.IAgentLogger;
import com.newrelic.agent.tracers.ClassMethodSignature;
import com.newrelic.agent.tracers.Tracer;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Instruments the Apache HttpClient 4 execute method to track the durations of its HTTP requests,
 * and adds the cross process headers to outbound requests.
 * 
 */
@PointCut
public class HttpClient4PointCut extends HttpCommonsPointCut
{

    /**
     * Minimum argument count before args[1], the request, is read.
     */
    private static final int ARGS_LENGTH = 2;

    private static final String UNKNOWN_HOST_NAME = "Unknown";

    private static final String ABSTRACT_HTTP_CLIENT_CLASS_NAME = "org/apache/http/impl/client/AbstractHttpClient";
    private static final String EXECUTE_METHOD_NAME = "execute";
    private static final String EXECUTE_METHOD_DESC = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;";

    private static final String GET_HOSTNAME_METHOD_NAME = "getHostName";

    private final IAgentLogger logger = Agent.LOG.getChildLogger(getClass());

    public HttpClient4PointCut(ClassTransformer classTransformer)
    {
	super(HttpClient4PointCut.class, new ExactClassMatcher(ABSTRACT_HTTP_CLIENT_CLASS_NAME),
	    new ExactMethodMatcher(EXECUTE_METHOD_NAME, EXECUTE_METHOD_DESC));
    }

    @Override
    protected Tracer getTracerImpl(Transaction transaction, ClassMethodSignature sig, Object httpClient, Object[] args)
    {
	// These defaults survive when extraction fails partway; a failed host lookup, for instance,
	// leaves Unknown, an empty URI and an empty method name, because the rest of the try block is
	// skipped.
	String host = UNKNOWN_HOST_NAME;
	String methodName = "";
	String uri = "";
	try
	{
	    Object httpHost = args[0];
	    if (httpHost != null)
	    {
		host = getHost(httpHost);
	    }

	    if (args.length >= ARGS_LENGTH)
	    {
		Object httpRequest = args[1];
		// The getURI mapper is tried first, so a request matching both interfaces reports the URI
		// from getURI rather than from the raw uri field.
		if (httpRequest != null && httpRequest instanceof HttpRequestExtension)
		{
		    uri = getUri(httpRequest);
		}
		else if (httpRequest != null && httpRequest instanceof HttpRequestExtension2)
		{
		    uri = getUri2(httpRequest);
		}
	    }

	    if (sig != null)
	    {
		methodName = sig.getMethodName();
	    }
	}
	catch (Throwable t)
	{
	    String msg = MessageFormat.format("Instrumentation error invoking {0} in {1}: {2}", sig, getClass().getName(),
		t);
	    // The stack trace is logged only at FINEST; at coarser levels only the message is written.
	    if (logger.isLoggable(Level.FINEST))
	    {
		logger.log(Level.FINEST, msg, t);
	    }
	    else
	    {
		logger.log(Level.FINE, msg);
	    }
	}

	String crossProcessId = transaction.getCrossProcessConfig().getEncodedCrossProcessId();
	// This runs outside the try block, so headers are added even when host or URI extraction
	// failed; it needs an encoded id and a second argument that is an HttpMessage.
	if (crossProcessId != null && args.length >= ARGS_LENGTH && args[1] instanceof HttpMessage)
	{
	    // Store the cross process id in an outbound header
	    HttpMessage httpMessage = (HttpMessage) args[1];
	    httpMessage.addHeader("X-NewRelic-ID", crossProcessId);

	    // Add TransactionData header
	    String json = transaction.getCrossProcessTransactionState().getTransactionHeaderValue();
	    // The transaction header goes out only when there is a state value; the id header above
	    // does not depend on it.
	    if (json != null)
	    {
		httpMessage.addHeader("X-NewRelic-Transaction", json);
	    }
	}
	return super.getTracer(transaction, sig, httpClient, host, uri, methodName);
    }

    /**
     * Uses the mixin interface when the host object implements it, and otherwise looks up a public
     * no-argument getHostName by reflection; lookup or invocation errors propagate to the catch in
     * getTracerImpl.
     */
    private String getHost(Object httpHost) throws Exception
    {
	if (httpHost instanceof HttpHost)
	{
	    return ((HttpHost) httpHost).getHostName();
	}
	else
	{
	    Method getHost = httpHost.getClass().getMethod(GET_HOSTNAME_METHOD_NAME);
	    return (String) getHost.invoke(httpHost);
	}
    }

    private String getUri(Object httpRequest)
    {
	java.net.URI uri = ((HttpRequestExtension) httpRequest)._nr_getUri();
	return InstrumentUtils.getURI(uri);
    }

    private String getUri2(Object httpRequest)
    {
	// A null field value makes the URI constructor throw NullPointerException, which is not caught
	// here but by getTracerImpl.
	String uriString = ((HttpRequestExtension2) httpRequest)._nr_getUri();
	try
	{
	    java.net.URI uri = new java.net.URI(uriString);
	    return InstrumentUtils.getURI(uri);
	}
	catch (URISyntaxException e)
	{
	    // An unparseable URI is reported as null.
	    return null;
	}
    }

    /**
     * Exposes the existing uri String field of BasicHttpRequest through an accessor.
     */
    @InterfaceMixin(originalClassName = "org/apache/http/message/BasicHttpRequest")
    public static interface HttpRequestExtension2
    {
	@FieldAccessor(fieldName = "uri", existingField = true)
	public String _nr_getUri();
    }

    /**
     * Maps _nr_getUri onto getURI of HttpRequestBase, called without interface dispatch since
     * invokeInterface is false.
     */
    @InterfaceMapper(originalInterfaceName = "org/apache/http/client/methods/HttpUriRequest", className = "org/apache/http/client/methods/HttpRequestBase")
    public static interface HttpRequestExtension
    {

	/**
	 * Gets the URI for the httpRequest.
	 * 
	 * @return the URI for the httpRequest.
	 */
	@MethodMapper(originalMethodName = "getURI", originalDescriptor = "()Ljava/net/URI;", invokeInterface = false)
	public java.net.URI _nr_getUri();
    }

    /**
     * Maps _nr_getFirstHeader onto getFirstHeader of AbstractHttpMessage, with the header returned
     * as Object.
     */
    @InterfaceMapper(originalInterfaceName = "org/apache/http/HttpMessage", className = "org/apache/http/message/AbstractHttpMessage")
    public static interface HttpMessageExtension
    {

	@MethodMapper(originalMethodName = "getFirstHeader", originalDescriptor = "(Ljava/lang/String;)Lorg/apache/http/Header;", invokeInterface = false)
	public Object _nr_getFirstHeader(String name);
    }

    /**
     * Lets getHost call getHostName directly on HttpHost objects without reflection.
     */
    @InterfaceMixin(originalClassName = "org/apache/http/HttpHost")
    public static interface HttpHost
    {
	public String getHostName();
    }
}
