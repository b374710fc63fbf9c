package com.newrelic.agent.samplers;

import com.newrelic.agent.Agent;
import com.newrelic.agent.profile.Profile;
import com.newrelic.agent.profile.ProfileSegment;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SamplingProfiler extends MetricSampler {
	private Profile profile;
	private long lastSnapshotTime;
	private long snapshotPeriodMillis;
	private ThreadMXBean threadMXBean;
	
	public SamplingProfiler(Agent agent, long samplePeriodMillis, long snapshotPeriodMillis) {
		super(agent, samplePeriodMillis);
		this.profile = new Profile();
		profile.start();
		this.snapshotPeriodMillis = snapshotPeriodMillis;
		this.lastSnapshotTime = 0;
		threadMXBean = ManagementFactory.getThreadMXBean();
	}
	
	private void sampleStackTraces() {
		List<ThreadInfo> threadInfos = new ArrayList<ThreadInfo>();
		try {
			Set<Long> ids = new HashSet<Long>();
			for(long threadId : threadMXBean.getAllThreadIds()){
				ids.add(threadId);
			}
			// Agent threads are excluded so the profile only shows application work.
			ids.removeAll(Agent.instance().getAgentThreadIds());
			for(Long id : ids){
				// null when the thread has ended since its id was read
				ThreadInfo info = threadMXBean.getThreadInfo(id,32);
				// A thread that ended after its id was read is skipped here.
				if (info != null) {
					threadInfos.add(info);
				}
			}
		} catch (SecurityException e) {
			Agent.LOG.finer("An error occurred getting thread info: " + e.getMessage());
			// Without thread-inspection permission the sample is empty rather than failing the
			// run.
			threadInfos = Collections.emptyList();
		}

		for (ThreadInfo thread : threadInfos) {
			Agent.LOG.finest("Profiler sampled thread: " + thread.getThreadName());
			StackTraceElement parent = null;
			// Frames start at the innermost call, so they are walked from the outermost one: each
			// segment's parent is its caller, and the outermost frame has a null parent.
			StackTraceElement[] stackTrace = thread.getStackTrace();
			for (int i = stackTrace.length - 1; i >= 0; i--) {
				StackTraceElement methodCall = stackTrace[i];
				ProfileSegment segment = new ProfileSegment(methodCall, parent);
				profile.add(segment);
				parent = methodCall;
			}
		}
	}
	
	private void logSnapshot() {
		Agent.LOG.finer(MessageFormat.format("Profile snapshot: Start ({0}ms duration, {1}ms sample period)", profile.getDuration(), getSamplePeriod()));
		Agent.LOG.finer(MessageFormat.format("Profile snapshot: Unique method calls: {0}", profile.getCallSiteCount()));
		Agent.LOG.finer(MessageFormat.format("Profile snapshot: Unique methods: {0}", profile.getMethodCount()));
		Agent.LOG.finer("Profile snapshot: End");
	}
	
	@Override
	protected void doRun() {
		sampleStackTraces();
		long end = profile.end();
		// The mark is taken from profile.end() as well, so snapshot logging happens about once
		// per snapshot period.
		if ((end - lastSnapshotTime) >= snapshotPeriodMillis) {
			lastSnapshotTime = end;
			logSnapshot();
		}
	}
}
