/*
 * Traces outbound calls made through the shaded AbstractHttpClient's execute and doExecute
 * methods. getTracerImpl takes the host from the first argument and the URI from the second,
 * through interfaces mapped or mixed into the library classes. It takes the method name from the
 * signature. Any error in these lookups is logged and swallowed, so the defaults stand.
 * Cross-process headers are then written onto the request through a wrapper, and the parent class
 * builds the tracer.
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
import com.newrelic.agent.instrumentation.methodmatchers.OrMethodMatcher;
import com.newrelic.agent.instrumentation.pointcuts.PointCut;
import com.newrelic.agent.logging.IAgentLogger;
import com.newrelic.agent.tracers.ClassMethodSignature;
import com.newrelic.agent.tracers.Tracer;
import com.newrelic.api.agent.HeaderType;
import com.newrelic.api.agent.OutboundHeaders;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Level;

@PointCut
public class HttpClient4PointCut extends HttpCommonsPointCut {

    /**
     * Minimum argument count before args[1] is read; both matched descriptors take three
     * arguments: host, request and context.
     */
    private static final int ARGS_LENGTH = 2;
    private static final String UNKNOWN_HOST_NAME = "Unknown";
    private static final String ABSTRACT_HTTP_CLIENT_CLASS_NAME = "com/newrelic/deps/org/apache/http/impl/client/AbstractHttpClient";
    private static final String EXECUTE_METHOD_NAME = "execute";
    private static final String DO_EXECUTE_METHOD_NAME = "doExecute";
    private static final String DO_EXECUTE_METHOD_DESC = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
    private static final String EXECUTE_METHOD_DESC = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;";
    private static final String GET_HOSTNAME_METHOD_NAME = "getHostName";

    private final IAgentLogger logger = Agent.LOG.getChildLogger(getClass());

    /**
     * Only the exact class name matches, and either method matcher triggers tracing, so execute
     * and doExecute with their exact descriptors are both covered.
     */
    public HttpClient4PointCut(ClassTransformer classTransformer) {
        super(HttpClient4PointCut.class,
                new ExactClassMatcher(ABSTRACT_HTTP_CLIENT_CLASS_NAME),
                OrMethodMatcher.getMethodMatcher(
                        new ExactMethodMatcher(EXECUTE_METHOD_NAME, EXECUTE_METHOD_DESC),
                        new ExactMethodMatcher(DO_EXECUTE_METHOD_NAME, DO_EXECUTE_METHOD_DESC)
                )
        );
    }

    @Override
    protected Tracer getTracerImpl(Transaction transaction, ClassMethodSignature sig, Object httpClient, Object[] args) {
        // These defaults reach the tracer whenever a lookup is skipped or throws: host "Unknown",
        // an empty URI and an empty method name.
        String host = UNKNOWN_HOST_NAME;
        String methodName = "";
        String uri = "";

        try {
            // There is no length check here, so an empty args array throws inside the try and
            // falls through to the catch with every default kept.
            Object httpHost = args[0];
            if (httpHost != null) {
                host = getHost(httpHost);
            }

            if (args.length >= ARGS_LENGTH) {
                Object httpRequest = args[1];
                // HttpRequestExtension is tested first, so a request matching both interfaces gets
                // its URI from getURI. The uri field is read only for requests that match just
                // HttpRequestExtension2.
                if (httpRequest != null && httpRequest instanceof HttpRequestExtension) {
                    uri = getUri(httpRequest);
                } else if (httpRequest != null && httpRequest instanceof HttpRequestExtension2) {
                    uri = getUri2(httpRequest);
                }
            }

            if (sig != null) {
                methodName = sig.getMethodName();
            }
        } catch (Throwable t) {
            // The stack trace is logged only when FINEST is enabled; otherwise just the message is
            // logged at FINE. Either way a tracer is still returned.
            String msg = MessageFormat.format("Instrumentation error invoking {0} in {1}: {2}", sig,
                    getClass().getName(), t);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, msg, t);
            } else {
                logger.log(Level.FINE, msg);
            }
        }
        // Add the cross-process headers to the outgoing request
        if (args.length >= ARGS_LENGTH && args[1] instanceof HttpMessage) {
            HttpMessage httpMessage = (HttpMessage)args[1];
            transaction.getCrossProcessTransactionState().processOutboundRequestHeaders(new OutboundHeadersWrapper(httpMessage));
        }
        // The parent builds the tracer from the host, URI and method name gathered above.
        return super.getTracer(transaction, sig, httpClient, host, uri, methodName);
    }

    /**
     * Uses the mixin cast when the host object implements it. For any other class it calls
     * getHostName reflectively, and a missing method or failed invoke propagates to the caller's
     * catch.
     */
    private String getHost(Object httpHost) throws Exception {
        if (httpHost instanceof HttpHost) {
            return ((HttpHost) httpHost).getHostName();
        }

        // Fall back to reflection when the host object was not mixed in
        Method getHost = httpHost.getClass().getMethod(GET_HOSTNAME_METHOD_NAME);
        return (String)getHost.invoke(httpHost);
    }

    private String getUri(Object httpRequest) {
        URI uri = ((HttpRequestExtension) httpRequest)._nr_getUri();
        return InstrumentUtils.getURI(uri);
    }

    /**
     * The raw uri field is parsed here. A string that URI rejects, for example one containing a
     * space, returns null, so the parent can then receive a null URI rather than an empty one.
     */
    private String getUri2(Object httpRequest) {
        String uriString = ((HttpRequestExtension2) httpRequest)._nr_getUri();
        try {
            URI uri = new URI(uriString);
            return InstrumentUtils.getURI(uri);
        } catch (URISyntaxException e) {
            return null; 
        }
    }

    /**
     * invokeInterface = false makes the call to getFirstHeader a direct call on
     * AbstractHttpMessage rather than an interface dispatch.
     */
    @InterfaceMapper(originalInterfaceName = "com/newrelic/deps/org/apache/http/HttpMessage", className = "com/newrelic/deps/org/apache/http/message/AbstractHttpMessage")
    public static interface HttpMessageExtension {
        @MethodMapper(originalMethodName = "getFirstHeader", originalDescriptor = "(Ljava/lang/String;)Lorg/apache/http/Header;", invokeInterface = false)
        Object _nr_getFirstHeader(String name);
    }

    @InterfaceMapper(originalInterfaceName = "com/newrelic/deps/org/apache/http/client/methods/HttpUriRequest", className = "com/newrelic/deps/org/apache/http/client/methods/HttpRequestBase")
    public static interface HttpRequestExtension {
        @MethodMapper(originalMethodName = "getURI", originalDescriptor = "()Ljava/net/URI;", invokeInterface = false)
        URI _nr_getUri();
    }

    /**
     * Gives access to BasicHttpRequest's existing uri field, which holds a String rather than a
     * URI.
     */
    @InterfaceMixin(originalClassName = "com/newrelic/deps/org/apache/http/message/BasicHttpRequest")
    public static interface HttpRequestExtension2 {
        @FieldAccessor(fieldName = "uri", existingField = true)
        String _nr_getUri();
    }

    /**
     * Mixed into the library's HttpHost so getHost can call getHostName through a plain cast
     * instead of reflection.
     */
    @InterfaceMixin(originalClassName = "com/newrelic/deps/org/apache/http/HttpHost")
    public static interface HttpHost {
        String getHostName();
    }

    /**
     * Adapts the request to OutboundHeaders so the transaction's cross-process state can write its
     * headers onto the outgoing message.
     */
    private class OutboundHeadersWrapper implements OutboundHeaders  {
        private final HttpMessage request;

        public OutboundHeadersWrapper(HttpMessage httpMessage) {
            request = httpMessage;
        }

        @Override
        public void setHeader(String name, String value) {
            // setHeader replaces a header of the same name, so a request executed again keeps one.
            request.setHeader(name, value);
        }

        @Override
        public HeaderType getHeaderType() {
            return HeaderType.HTTP;
        }
    }
}
