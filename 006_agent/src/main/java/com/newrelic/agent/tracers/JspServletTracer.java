/*
 * Times a JSP servlet call under a metric named after the servlet's class without its package.
 */
package com.newrelic.agent.tracers;

import com.newrelic.agent.Transaction;
import com.newrelic.agent.tracers.metricname.SimpleMetricNameFormat;

/**
 * A tracer for JSP servlet methods.
 */
public class JspServletTracer extends DefaultTracer {

	public JspServletTracer(Transaction transaction, ClassMethodSignature sig, Object servlet, Object[] args) {
		super(transaction, sig, servlet);
		String name = servlet.getClass().getName();
		int index = name.lastIndexOf('.');
		// For class org.apache.jsp.index_jsp this gives View/index_jsp/Rendering; a name with no
		// dot is kept whole.
		if (index > 0) {
			name = name.substring(index + 1);
		}
		String metricName = "View/" + name + "/Rendering";
		setMetricNameFormat(new SimpleMetricNameFormat(metricName));
	}

}
