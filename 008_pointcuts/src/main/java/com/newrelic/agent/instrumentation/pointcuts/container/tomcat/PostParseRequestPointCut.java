/*
 * Instruments the `postParseRequest` method of the Coyote adapter class so that its servlet
 * request and response objects are wrapped and handed to the transaction's dispatcher. The
 * constructor gathers the configuration, the exact class matcher and a method matcher. That method
 * matcher accepts either of two descriptors. When the method is matched, `getTracer` inspects
 * arguments 1 and 3 and never returns a tracer.
 */
package com.newrelic.agent.instrumentation.pointcuts.container.tomcat;

import com.newrelic.agent.Transaction;
import com.newrelic.agent.instrumentation.ClassTransformer;
import com.newrelic.agent.instrumentation.PointCutConfiguration;
import com.newrelic.agent.instrumentation.TracerFactoryPointCut;
import com.newrelic.agent.instrumentation.classmatchers.ClassMatcher;
import com.newrelic.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.MethodMatcher;
import com.newrelic.agent.instrumentation.pointcuts.PointCut;
import com.newrelic.agent.tracers.ClassMethodSignature;
import com.newrelic.agent.tracers.Tracer;
import com.newrelic.agent.tracers.servlet.DelegatingServletHttpRequest;
import com.newrelic.agent.tracers.servlet.DelegatingServletHttpResponse;
import com.newrelic.agent.tracers.servlet.HttpRequest;
import com.newrelic.agent.tracers.servlet.HttpResponse;
import com.newrelic.agent.tracers.servlet.HttpServletRequest;
import com.newrelic.agent.tracers.servlet.HttpServletResponse;

@PointCut
public class PostParseRequestPointCut extends TracerFactoryPointCut
{
  public static final String TOMCAT_INSTRUMENTATION_GROUP_NAME = "tomcat_instrumentation";
  private static final String POINT_CUT_NAME = PostParseRequestPointCut.class.getName();
  private static final boolean DEFAULT_ENABLED = true;
  private static final String COYOTE_ADAPTER_CLASS = "org/apache/catalina/connector/CoyoteAdapter";
  private static final String POST_PARSE_REQUEST_METHOD_NAME = "postParseRequest";
  /**
   * Descriptor for the four-argument form: Coyote request, connector request, Coyote response,
   * connector response, returning boolean. Indices 1 and 3 are the connector objects that
   * `getTracer` reads.
   */
  private static final String POST_PARSE_REQUEST_METHOD_TOMCAT_DESC = "(Lorg/apache/coyote/Request;Lorg/apache/catalina/connector/Request;Lorg/apache/coyote/Response;Lorg/apache/catalina/connector/Response;)Z";
  /**
   * Same layout with Grizzly TCP types at indices 0 and 2, so the argument indices used in
   * `getTracer` hold for both descriptors.
   */
  private static final String POST_PARSE_REQUEST_METHOD_GRIZZLY_DESC = "(Lcom/sun/grizzly/tcp/Request;Lorg/apache/catalina/connector/Request;Lcom/sun/grizzly/tcp/Response;Lorg/apache/catalina/connector/Response;)Z";

  public PostParseRequestPointCut(ClassTransformer classTransformer)
  {
    // The static factory calls supply everything, because the call to super must come first in the
    // constructor.
    super(createPointCutConfig(), createClassMatcher(), createMethodMatcher());
  }

  private static PointCutConfiguration createPointCutConfig()
  {
    return new PointCutConfiguration(POINT_CUT_NAME, null, DEFAULT_ENABLED);
  }

  private static ClassMatcher createClassMatcher()
  {
    return new ExactClassMatcher(COYOTE_ADAPTER_CLASS);
  }

  private static MethodMatcher createMethodMatcher()
  {
    // A call matches if its descriptor equals either string.
    return new ExactMethodMatcher(POST_PARSE_REQUEST_METHOD_NAME, new String[] { POST_PARSE_REQUEST_METHOD_TOMCAT_DESC, POST_PARSE_REQUEST_METHOD_GRIZZLY_DESC });
  }

  // Only hands the request and response to the dispatcher; no tracer is created.
  public Tracer getTracer(Transaction tx, ClassMethodSignature sig, Object obj, Object[] args)
  {
    HttpRequest request = null;
    // The `instanceof` test also skips a null argument or any other type, leaving the dispatcher's
    // request untouched.
    if (args[1] instanceof HttpServletRequest)
    {
      HttpServletRequest delegate = (HttpServletRequest)args[1];
      request = DelegatingServletHttpRequest.create(delegate);
      tx.getDispatcher().setRequest(request);
    }

    HttpResponse response = null;
    // Handled independently of the request, so the dispatcher may receive only one of the two.
    if (args[3] instanceof HttpServletResponse)
    {
      HttpServletResponse delegate = (HttpServletResponse)args[3];
      response = DelegatingServletHttpResponse.create(delegate);
      tx.getDispatcher().setResponse(response);
    }

    return null;
  }
}
