/*
 * Supplies process CPU time to the CPU sampler from a native library loaded once, when the class
 * initializes.
 */
package com.newrelic.agent.samplers;

import com.newrelic.agent.Agent;

public class NativeCPUHarvester extends AbstractCPUSampler {
	static {
		System.loadLibrary("nr_cpu_time");
	}

	native long nr_cpu_time();

    public NativeCPUHarvester()
    {
        Agent.LOG.fine("Started native CPU sampler");
    }

	protected double getProcessCpuTime() {
    	return nr_cpu_time();	
    }

}
