/*
 * Adds session tracking to Tomcat by tracing the instance method start() on StandardContext, only
 * while session count tracking is enabled in the agent config. On method exit, the tracer reads
 * the context's display name through reflection and fetches the RPM service for that name. It
 * creates a session listener with the context's class loader and puts that listener at the front
 * of the context's application lifecycle listeners. After that it enables the session service.
 * Failures are logged and swallowed.
 */
package com.newrelic.agent.instrumentation.pointcuts.container.tomcat;

import com.newrelic.agent.Agent;
import com.newrelic.agent.RPMService;
import com.newrelic.agent.Transaction;
import com.newrelic.agent.instrumentation.DefaultPointCut;
import com.newrelic.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.StaticMethodExcluder;
import com.newrelic.agent.tracers.ClassMethodSignature;
import com.newrelic.agent.tracers.MethodExitTracer;
import com.newrelic.agent.tracers.Tracer;
import com.newrelic.agent.tracers.TracerFactory;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class TomcatStandardContextPointCut extends DefaultPointCut implements
		TracerFactory {
	public TomcatStandardContextPointCut() {
		super(
				TomcatStandardContextPointCut.class,
				new ExactClassMatcher(
						"org/apache/catalina/core/StandardContext"),
				new StaticMethodExcluder(new ExactMethodMatcher("start", "()V")));
	}

	public Tracer getTracer(Transaction transaction, ClassMethodSignature sig,
			Object object, Object[] args) {
		return new ContextStartTracer(sig, object);
	}

	public boolean isEnabled() {
		return Agent.instance().getAgentConfig().isSessionCountTrackingEnabled();
	}

	private static class ContextStartTracer extends MethodExitTracer {
		private Object context;

		public ContextStartTracer(ClassMethodSignature sig, Object context) {
			super(sig);
			this.context = context;
		}

		protected void doFinish(int opcode, Object returnValue) {
			try {
				String appName = (String) this.context.getClass()
						.getMethod("getDisplayName", new Class[0]).invoke(
								this.context, new Object[0]);
				RPMService service = Agent.instance().getRPMService(appName);
				Object listener = service
						.getSessionService()
						.createListener(
								this.context.getClass().getClassLoader());

				// The agent's listener goes first, followed by the context's existing listeners;
				// for existing [A, B] the context ends up with [listener, A, B].
				List listeners = new LinkedList();
				listeners.add(listener);

				Method getListeners = this.context.getClass().getMethod(
						"getApplicationLifecycleListeners", new Class[0]);
				// If the getter returns a null array, Arrays.asList throws, which lands in the
				// catch below before the context is changed.
				Object[] listenerArray = (Object[]) getListeners
						.invoke(this.context, new Object[0]);
				listeners.addAll(Arrays.asList(listenerArray));
				listenerArray = listeners.toArray();

				// The setter replaces the whole listener array, so the existing listeners must be
				// merged in above or they would be lost.
				this.context
						.getClass()
						.getMethod(
								"setApplicationLifecycleListeners",
								new Class[] { Object[].class })
						.invoke(this.context, new Object[] { listenerArray });

				service.getSessionService().setEnabled(true);
			} catch (Throwable e) {
				// Failures are logged only at FINER with their stack trace and swallowed, and
				// session tracking is then not enabled by this call.
				Agent.LOG.log(Level.FINER, "ContextStartTracer.finish exception", e);
			}
		}
	}
}
