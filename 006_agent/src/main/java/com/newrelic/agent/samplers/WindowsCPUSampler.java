/*
 * Makes sure a silib.dll file exists in the agent's configured directory when the sampler is
 * built, yet always reports zero process CPU time.
 */
package com.newrelic.agent.samplers;

import com.newrelic.agent.Agent;
import com.newrelic.agent.config.AgentConfig;

import java.io.File;
import java.io.IOException;

public class WindowsCPUSampler extends AbstractCPUSampler{

	public WindowsCPUSampler(Agent agent){
		agent.getAgentConfig();
        File nrDirectory = AgentConfig.getNewRelicDirectory();
        File dllFile = new File(nrDirectory, "silib.dll");
        if (!dllFile.exists())
        {
            try {
				// Creates an empty file; an IOException here is ignored.
				dllFile.createNewFile();
			} catch (IOException ex) {}
        }
	}
	@Override
	protected double getProcessCpuTime() {
		return 0;
	}
}
