/*
 * Rebuilds a transaction trace from a binary stream and passes it to the agent's transaction
 * service. handle checks the version; readRequest_v1 reads the request header fields and then a
 * tree of TraceSegment nodes. These act as finished tracers whose timing and parameters come only
 * from the stream. The tree is wrapped in TransactionData with fixed values for the fields the
 * stream does not carry.
 */
package com.newrelic.agent.server.service;

import com.newrelic.agent.Agent;
import com.newrelic.agent.TransactionData;
import com.newrelic.agent.database.SqlObfuscator;
import com.newrelic.agent.server.AgentServer;
import com.newrelic.agent.stats.StatsEngine;
import com.newrelic.agent.trace.TransactionSegment;
import com.newrelic.agent.tracers.ClassMethodSignature;
import com.newrelic.agent.tracers.DispatcherTracer;
import com.newrelic.agent.tracers.Tracer;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TransactionTraceServerService {
	/**
	 * Lifecycle callbacks do nothing, and there is no parent, method signature or throwable; a
	 * segment only reports the values it was read with.
	 */
	private static class TraceSegment implements Tracer, DispatcherTracer {
		final Collection<Tracer> children = new ArrayList<Tracer>();
		final Map<String, Object> params;
		final long startTimestamp;
		final long stopTimestamp;
		final String metricName;
		
		/**
		 * Reads depth-first: name, start, stop, child count, then each child's full subtree, and
		 * only after all children this segment's parameter hash. Start and stop are divided by
		 * 1000.
		 */
		public TraceSegment(DataInputStream in) throws IOException {
			this.metricName = in.readUTF();
			this.startTimestamp = in.readLong() / 1000;
			this.stopTimestamp = in.readLong() / 1000;
			
			int numChildren = in.readInt();
			for (int i = 0; i < numChildren; i++) {
				TraceSegment child = new TraceSegment(in);
				children.add(child);
			}
			
			this.params = AgentServer.readHash(in);
		}

		public void childTracerFinished(Tracer tracer) {
			return;
		}

		public void finish(int opcode, Object returnValue) {
			return;
		}

		public void finish(Throwable t) {
			return;
		}

		public Collection<Tracer> getChildren() {
			return children;
		}

		public ClassMethodSignature getClassMethodSignature() {
			return null;
		}

		public long getDuration() {
			return stopTimestamp - startTimestamp;
		}

		/**
		 * Subtracts each direct child's total duration. A segment from 1000 to 5000 with children
		 * lasting 1000 and 1500 gives 1500. The cast holds because the constructor only adds
		 * TraceSegment children.
		 */
		public long getExclusiveDuration() {
			long exclusive = getDuration();
			for (Tracer child : children) {
				exclusive -= ((TraceSegment) child).getDuration();
			}
			return exclusive;
		}

		public Tracer getParentTracer() {
			return null;
		}

		public long getEndTime() {
			return stopTimestamp;
		}

		public String getMetricName() {
			return metricName;
		}

		public Map<String, Object> getParameters() {
			return params;
		}

		public long getStartTime() {
			return startTimestamp;
		}

		public Throwable getThrowable() {
			return null;
		}

		/**
		 * The last-segment argument is ignored; each segment builds its TransactionSegment from
		 * itself alone.
		 */
		public TransactionSegment getTransactionSegment(SqlObfuscator sqlObfuscator, long rootTranmissionTime, TransactionSegment lastTransactionSegment) {
			return new TransactionSegment(sqlObfuscator, rootTranmissionTime, this);
		}

		public String getTransactionSegmentName() {
			return metricName;
		}

		public boolean isMetricProducer() {
			return false;
		}

		public boolean isTransactionSegment() {
			return false;
		}

		public void recordMetrics(StatsEngine statsEngine, TransactionData transactionData) {
		}

		public Object invoke(Object obj, Method method, Object[] args)
				throws Throwable {
			return null;
		}

	}

	public void readRequest_v1(DataInputStream in) throws IOException {
		int responseStatus = in.readInt();
		String frontendMetricName = in.readUTF();
		String requestUri = in.readUTF();
		String statusMessage = in.readUTF();
		Map requestParams = AgentServer.readHash(in);
		
		// The root segment must be read after the request parameter hash, since the tree follows
		// it in the stream.
		TraceSegment rootSegment = new TraceSegment(in);
		
		// Fixed values for fields the stream does not send: transaction size, thread id zero, and
		// tracing left enabled.
		int transactionSize = 3000;
		long threadId = 0;
		boolean traceDisabled = false;
		
		System.out.println("tt: " + frontendMetricName + " " + requestUri + " " + 
			rootSegment.getStartTime() + "-" + rootSegment.getEndTime() +
			", " + rootSegment.children.size() + " children" );
		
		TransactionData td = new TransactionData(rootSegment, 0, null, requestUri, 
				frontendMetricName, requestParams, new ArrayList<>(), 
				traceDisabled, responseStatus, statusMessage, transactionSize,
				threadId);
		
		Agent.instance().getTransactionService().processTransaction(Agent.instance().getDefaultRPMService(),
				td);
	}
	
	public static void handle(DataInputStream in, short serviceVersion) throws Exception
    {
        if (serviceVersion != 1) throw new Exception("bad tt service version: " + serviceVersion);
        
        TransactionTraceServerService service = new TransactionTraceServerService();
        service.readRequest_v1(in);
    }
}
