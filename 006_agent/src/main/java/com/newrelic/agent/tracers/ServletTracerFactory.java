package com.newrelic.agent.tracers;

import com.newrelic.agent.Agent;
import com.newrelic.agent.Transaction;

import java.util.logging.Level;

/**
 * A factory for creating ServletTracer objects.
 */
public class ServletTracerFactory implements TracerFactory {

	public Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object servlet, Object[] args) {
		Tracer lastTracer = transaction.getLastTracer();
		int identityHashCode = System.identityHashCode(servlet);
		
		// Don't create a servlet tracer if the last tracer is already a servlet tracer for the same servlet.
		if (!(lastTracer instanceof ServletTracer) || ((ServletTracer) lastTracer).getIdentityHashCode() != identityHashCode) {
			return new ServletTracer(transaction, sig, servlet, args, identityHashCode);
		}
		
		if (Agent.isDebugEnabled()) {
			Agent.LOG.log(Level.FINER, "Skipping {0}.{1} invocation because a parent has us covered", new Object[] { servlet.getClass().getName(), sig.getMethodName() });
		}
		
		return null;
	}
}
