/*
 * Times a servlet method under a metric built from the servlet class and method name, and hands
 * the finishing throwable to the transaction. The stored identity hash code lets
 * ServletTracerFactory skip a nested call on the same servlet object.
 */
package com.newrelic.agent.tracers;

import com.newrelic.agent.Transaction;
import com.newrelic.agent.tracers.metricname.SimpleMetricNameFormat;
import com.newrelic.agent.util.Strings;

public class ServletTracer extends DefaultTracer {
    public static final String REQUEST_URI_PARAMETER = "requestURI";
    public static final String HTTP_SERVLET_REQUEST = "javax.servlet.http.HttpServletRequest";
    public static final String GET_REQUEST_URI_METHOD = "getRequestURI";
    private final int identityHashCode;
    
    public ServletTracer(Transaction transaction, ClassMethodSignature sig, Object servlet, Object[] args, int identityHashCode)
    {
        super(transaction, sig, servlet);
        this.identityHashCode = identityHashCode;
        
        // Use the servlet metric name if possible, otherwise fall back to a Java class metric name
        String metricName;
        try {
            // For class com.example.Foo and method service this gives
            // Servlet/com.example.Foo/service; if building it throws, the name falls back to
            // Java/com.example.Foo.
            metricName = Strings.join('/', "Servlet", getServletName(servlet), sig.getMethodName());
        }
        catch (Throwable t){
            metricName = Strings.join('/', "Java", servlet.getClass().getName());
        }
        setMetricNameFormat(new SimpleMetricNameFormat(metricName));
    }
    
    @Override
    protected void doFinish(Throwable throwable)
    {
        super.doFinish(throwable);
        // Runs after the base tracer has finished, so the transaction sees the throwable once
        // timing is complete.
        getTransaction().setThrowable(throwable);
    }

    final int getIdentityHashCode()
    {
        return identityHashCode;
    }
    
    private String getServletName(Object servlet)
    {
        return servlet.getClass().getName();
    }
}
