/*
 * Times selected Hibernate session operations (get, load, persist, delete, save, update,
 * saveOrUpdate and list) on instance methods of SessionImpl, each only for the exact descriptors
 * listed. When a matched method is called, getTracer picks a factory by the method's name. That
 * factory works out the entity or model name from the first argument and builds a tracer. The
 * tracer reports under the metric "ORM/Hibernate", and its segment name adds the model and the
 * operation. list is handled apart because its argument is a criteria object, so its entity name
 * comes from a reflective call.
 */
package com.newrelic.agent.instrumentation.pointcuts.hiberate;

import com.newrelic.agent.Agent;
import com.newrelic.agent.Transaction;
import com.newrelic.agent.instrumentation.DefaultPointCut;
import com.newrelic.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.OrMethodMatcher;
import com.newrelic.agent.instrumentation.methodmatchers.StaticMethodExcluder;
import com.newrelic.agent.tracers.ClassMethodSignature;
import com.newrelic.agent.tracers.DefaultTracer;
import com.newrelic.agent.tracers.Tracer;
import com.newrelic.agent.tracers.TracerFactory;
import com.newrelic.agent.tracers.metricname.SimpleMetricNameFormat;
import com.newrelic.agent.util.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class HibernateSessionPointCut extends DefaultPointCut implements
		TracerFactory {
	/**
	 * These names serve both as the method names the matchers look for and as the operation labels
	 * in segment names.
	 */
	private static final String LIST_METHOD_NAME = "list";
	private static final String SAVE_OR_UPDATE_METHOD_NAME = "saveOrUpdate";
	private static final String UPDATE_METHOD_NAME = "update";
	private static final String SAVE_METHOD_NAME = "save";
	private static final String PERSIST_METHOD_NAME = "persist";
	private static final String DELETE_METHOD_NAME = "delete";
	private static final String LOAD_METHOD_NAME = "load";
	private static final String GET_METHOD_NAME = "get";
	/**
	 * Maps each matched method name to the factory for its tracer. Every name matched in the
	 * constructor has an entry. list gets its own factory because its argument is a criteria
	 * object rather than an entity.
	 */
	private final Map<String, TracerFactory> tracerFactories = new HashMap() {
		{
			put("get", new HibernateSessionPointCut.BasicTracerFactory(
					HibernateSessionPointCut.GET_METHOD_NAME));
			put("load", new HibernateSessionPointCut.BasicTracerFactory(
					HibernateSessionPointCut.LOAD_METHOD_NAME));
			put("persist", new HibernateSessionPointCut.BasicTracerFactory(
					HibernateSessionPointCut.PERSIST_METHOD_NAME));
			put("delete", new HibernateSessionPointCut.BasicTracerFactory(
					HibernateSessionPointCut.DELETE_METHOD_NAME));
			put("save", new HibernateSessionPointCut.BasicTracerFactory(
					HibernateSessionPointCut.SAVE_METHOD_NAME));
			put("update", new HibernateSessionPointCut.BasicTracerFactory(
					HibernateSessionPointCut.UPDATE_METHOD_NAME));
			put("saveOrUpdate", new HibernateSessionPointCut.BasicTracerFactory(
					HibernateSessionPointCut.SAVE_OR_UPDATE_METHOD_NAME));
			put("list", new HibernateSessionPointCut.ListTracerFactory());
		}
	};

	/**
	 * Only the listed descriptors match, so an overload with the same name but another signature
	 * is not traced.
	 */
	public HibernateSessionPointCut() {
		super(
				HibernateSessionPointCut.class,
				new ExactClassMatcher("org/hibernate/impl/SessionImpl"),
				new StaticMethodExcluder(
						OrMethodMatcher
								.getMethodMatcher(
										new ExactMethodMatcher(
												HibernateSessionPointCut.GET_METHOD_NAME,
												"(Ljava/lang/String;Ljava/io/Serializable;)Ljava/lang/Object;"),
										new ExactMethodMatcher(
												HibernateSessionPointCut.LOAD_METHOD_NAME,
												new String[] {
														"(Ljava/lang/Object;Ljava/io/Serializable;)V",
														"(Ljava/lang/String;Ljava/io/Serializable;)Ljava/lang/Object;",
														"(Ljava/lang/String;Ljava/io/Serializable;Lorg/hibernate/LockMode;)Ljava/lang/Object;" }),
										new ExactMethodMatcher(
												HibernateSessionPointCut.DELETE_METHOD_NAME,
												"(Ljava/lang/Object;)V"),
										new ExactMethodMatcher(
												HibernateSessionPointCut.PERSIST_METHOD_NAME,
												"(Ljava/lang/String;Ljava/lang/Object;)V"),
										new ExactMethodMatcher(
												HibernateSessionPointCut.SAVE_METHOD_NAME,
												new String[] {
														"(Ljava/lang/String;Ljava/lang/Object;)V",
														"(Ljava/lang/String;Ljava/lang/Object;Ljava/io/Serializable;)V" }),
										new ExactMethodMatcher(
												HibernateSessionPointCut.UPDATE_METHOD_NAME,
												new String[] {
														"(Ljava/lang/String;Ljava/lang/Object;)V",
														"(Ljava/lang/String;Ljava/lang/Object;Ljava/io/Serializable;)V" }),
										new ExactMethodMatcher(
												HibernateSessionPointCut.SAVE_OR_UPDATE_METHOD_NAME,
												new String[] {
														"(Ljava/lang/String;Ljava/lang/Object;)V",
														"(Ljava/lang/Object;)V" }),
										new ExactMethodMatcher(
												HibernateSessionPointCut.LIST_METHOD_NAME,
												"(Lorg/hibernate/impl/CriteriaImpl;)Ljava/util/List;"))));
	}

	/**
	 * Chooses the factory by the called method's name; a name with no entry returns null and no
	 * tracer.
	 */
	public Tracer getTracer(Transaction transaction, ClassMethodSignature sig,
			Object object, Object[] args) {
		TracerFactory factory = tracerFactories.get(sig
				.getMethodName());
		if (factory == null) {
			return null;
		}
		return factory.getTracer(transaction, sig, object, args);
	}

	/**
	 * Example: the String "Order" stays "Order", a Class gives its own name, and any other object
	 * gives its runtime class name. A null model would throw here, so callers check for null
	 * first.
	 */
	public static String getModelName(Object model) {
		if (model instanceof String) {
			return (String) model;
		}
		if (model instanceof Class) {
			return ((Class) model).getName();
		}
		return model.getClass().getName();
	}

	private static class HibernateTracer extends DefaultTracer {
		public HibernateTracer(Transaction transaction,
				ClassMethodSignature sig, Object object, final String model,
				final String operation) {
			// The metric name is always "ORM/Hibernate", while the segment name adds model and
			// operation; for example, model "Order" and operation "save" give
			// "ORM/Hibernate/Order/save".
			super(transaction, sig, object, new SimpleMetricNameFormat(
					"ORM/Hibernate") {
				public String getTransactionSegmentName() {
					return Strings.join('/',
							new String[] { "ORM/Hibernate", model, operation });
				}
			});
		}
	}

	/**
	 * Builds tracers for the single-entity operations, taking the model from the first argument.
	 * For the matched descriptors, that argument is either an entity name String or an entity
	 * object.
	 */
	private static class BasicTracerFactory implements TracerFactory {
		private final String operation;

		public BasicTracerFactory(String operation) {
			this.operation = operation;
		}

		public Tracer getTracer(Transaction transaction,
				ClassMethodSignature sig, Object object, Object[] args) {
			String modelName;
			// A null first argument gives the model "Unknown" instead of failing in getModelName;
			// the full argument list is logged only when debug is on.
			if (args[0] == null) {
				modelName = "Unknown";
				if (Agent.isDebugEnabled())
					Agent.LOG
							.finer("Unable to get Hibernate model name for call to "
									+ sig + Arrays.asList(args));
			} else {
				modelName = HibernateSessionPointCut.getModelName(args[0]);
			}
			return new HibernateSessionPointCut.HibernateTracer(transaction,
					sig, object, modelName, this.operation);
		}
	}

	private static class ListTracerFactory implements TracerFactory {
		/**
		 * The only matched list descriptor takes a CriteriaImpl, whose entity name is read through
		 * its getEntityOrClassName method by reflection.
		 */
		public Tracer getTracer(Transaction transaction,
				ClassMethodSignature sig, Object object, Object[] args) {
			try {
				String entityName = (String) args[0].getClass()
						.getMethod("getEntityOrClassName", new Class[0])
						.invoke(args[0], new Object[0]);
				return new HibernateSessionPointCut.HibernateTracer(
						transaction, sig, object, entityName, "list");
			} catch (Exception e) {
				// If the reflective call or the cast fails, the problem is logged at FINER and
				// null is returned, so that list call gets no tracer.
				Agent.LOG
						.log(Level.FINER, "Unable to parse the Hibernate entity name", e);
			}
			return null;
		}
	}
}
