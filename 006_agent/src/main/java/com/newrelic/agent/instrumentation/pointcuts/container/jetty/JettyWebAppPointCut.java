/*
 * Adds session tracking to Jetty web applications by tracing the instance method startContext() on
 * classes picked by a child-class matcher for Jetty's WebAppContext. The pointcut takes effect
 * only while session count tracking is enabled in the agent config. Each traced call gets a tracer
 * that acts when the method exits. The tracer reads the context's display name through reflection
 * and uses it to look up the RPM service. It asks that service's session service for a listener,
 * registers the listener on the context through addEventListener and then enables the session
 * service.
 */
package com.newrelic.agent.instrumentation.pointcuts.container.jetty;

import com.newrelic.agent.Agent;
import com.newrelic.agent.RPMService;
import com.newrelic.agent.Transaction;
import com.newrelic.agent.instrumentation.DefaultPointCut;
import com.newrelic.agent.instrumentation.classmatchers.ChildClassMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.StaticMethodExcluder;
import com.newrelic.agent.tracers.ClassMethodSignature;
import com.newrelic.agent.tracers.MethodExitTracer;
import com.newrelic.agent.tracers.Tracer;
import com.newrelic.agent.tracers.TracerFactory;

import java.util.EventListener;

public class JettyWebAppPointCut extends DefaultPointCut implements
		TracerFactory {
	public JettyWebAppPointCut() {
		super(
				JettyWebAppPointCut.class,
				new ChildClassMatcher(
						"org/mortbay/jetty/webapp/WebAppContext", false),
				new StaticMethodExcluder(new ExactMethodMatcher("startContext",
						"()V")));
	}

	public Tracer getTracer(Transaction transaction, ClassMethodSignature sig,
			Object object, Object[] args) {
		return new ContextStartTracer(sig, object);
	}

	public boolean isEnabled() {
		return Agent.instance().getAgentConfig().isSessionCountTrackingEnabled();
	}

	private static class ContextStartTracer extends MethodExitTracer {
		private final Object context;

		public ContextStartTracer(ClassMethodSignature sig, Object context) {
			super(sig);
			this.context = context;
		}

		/**
		 * Runs after startContext returns, so the display name read here is the one the context
		 * was started with, and it chooses which RPM service receives the session listener.
		 */
		protected void doFinish(int opcode, Object returnValue) {
			try {
				String appName = (String) context.getClass()
						.getMethod("getDisplayName", new Class[0]).invoke(
								context, new Object[0]);
				RPMService service = Agent.instance().getRPMService(appName);
				// createListener receives the class loader of the context's own class.
				Object listener = service.getSessionService()
						.createListener(
								this.context.getClass().getClassLoader());

				this.context.getClass().getMethod("addEventListener",
						new Class[] { EventListener.class }).invoke(
						this.context, new Object[] { listener });

				// Reached only after the listener was added, so this path never enables session
				// tracking without registering the listener first.
				service.getSessionService().setEnabled(true);
				if (Agent.isDebugEnabled())
					Agent.LOG.fine("Enabled session tracking for Jetty");
			} catch (Throwable e) {
				Agent.LOG.severe("Unable to add a session tracker for Jetty : "
						+ e.getMessage());
			}
		}
	}
}
