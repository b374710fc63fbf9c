/*
 * Intercepts the non-static setStatus(int) and setStatus(int, String) methods of
 * HttpServletResponseWrapper to record the response status on the transaction.
 */
package com.newrelic.agent.tracers;

import com.newrelic.agent.Transaction;
import com.newrelic.agent.instrumentation.DefaultPointCut;
import com.newrelic.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.StaticMethodExcluder;

public class HttpServletResponseWrapperPointCut extends DefaultPointCut implements TracerFactory {

	public HttpServletResponseWrapperPointCut() {
		super(HttpServletResponseWrapperPointCut.class, new ExactClassMatcher("javax/servlet/http/HttpServletResponseWrapper"),
				new StaticMethodExcluder(new ExactMethodMatcher("setStatus", "(I)V", "(ILjava/lang/String;)V")));
	}

	public Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object object, Object[] args) {
		// Both matched signatures take the int status first, so args[0] is the boxed status code.
		transaction.setStatus((Integer) args[0]);
		// Returning null means no tracer is created, so the call itself is not timed.
		return null;
	}

}
