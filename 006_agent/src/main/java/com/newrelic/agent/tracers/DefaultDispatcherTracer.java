package com.newrelic.agent.tracers;

import com.newrelic.agent.Transaction;
import com.newrelic.agent.tracers.metricname.MetricNameFormat;

/**
 * This implementation of {@link DispatcherTracer} just extends {@link DefaultTracer}.
 * There is nothing special about the type; it is just a alias of sorts.
 */
public class DefaultDispatcherTracer extends DefaultTracer implements DispatcherTracer {

	/**
	 * This adds no behavior beyond DefaultTracer, so it can be swapped for the base tracer
	 * wherever only DispatcherTracer typing matters.
	 */
	public DefaultDispatcherTracer(Transaction transaction, ClassMethodSignature sig, Object object,
			MetricNameFormat formatter) {
		super(transaction, sig, object, formatter);
	}
}
