package com.newrelic.agent.tracers;

import com.newrelic.agent.Transaction;
import com.newrelic.agent.instrumentation.DefaultPointCut;
import com.newrelic.agent.instrumentation.classmatchers.InterfaceMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.StaticMethodExcluder;

public class ServletRequestPointCut extends DefaultPointCut implements TracerFactory {

	public ServletRequestPointCut() {
		super(ServletRequestPointCut.class, new InterfaceMatcher("javax/servlet/ServletRequest"), new StaticMethodExcluder(new ExactMethodMatcher("setAttribute",
				"(Ljava/lang/String;Ljava/lang/Object;)V")));
	}

	/**
	 * When setting the ServletRequest com.newrelic.agent.IGNORE attribute
	 * to true, the transaction will be ignored. When setting the
	 * ServletRequest com.newrelic.agent.IGNORE_APDEX attribute, the root
	 * request tracer's ignore-apdex flag is set to whether the value is true.
	 */
	public Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object object, Object[] args) {
		String attributeName = (String) args[0];
		Object value = args[1];

		if ("com.newrelic.agent.IGNORE".equals(attributeName)) {
			// Only a true Boolean sets the ignore flag. Any other value leaves an earlier ignore
			// in place.
			if (value instanceof Boolean && ((Boolean) value).booleanValue() == true) {
				transaction.setIgnore(true);
			}
		} else if ("com.newrelic.agent.IGNORE_APDEX".equals(attributeName)) {
			// This only applies when the root tracer handles a request dispatch. Any other root
			// makes the attribute have no effect.
			Tracer tracer = transaction.getRootTracer();
			if (tracer instanceof RequestDispatcherTracer) {
				RequestDispatcherTracer requestTracer = (RequestDispatcherTracer) tracer;
				// A non-Boolean or false value clears the ignore-apdex flag.
				requestTracer.setIgnoreApdex((value instanceof Boolean && ((Boolean) value).booleanValue()));
			}
		}

		// Returning null means setAttribute calls are observed but never timed.
		return null;
	}
}
