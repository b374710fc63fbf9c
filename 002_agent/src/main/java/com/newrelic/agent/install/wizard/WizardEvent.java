/*
 * Event for wizard listeners carrying the frame as source and the install model, which
 * DefaultWizardUI sets to null for cancellation.
 */
package com.newrelic.agent.install.wizard;

import com.newrelic.agent.install.InstallModel;

import java.util.EventObject;

public class WizardEvent extends EventObject {
	
	private static final long serialVersionUID = 1L;
	
	private final InstallModel model;
	
	public WizardEvent(Object source, InstallModel model) {
		super(source);
		this.model = model;
	}
	
	public InstallModel getWizardModel() {
		return model;
	}

}
