/*
 * Callbacks DefaultWizardUI invokes when the wizard finishes or is cancelled.
 */
package com.newrelic.agent.install.wizard;

public interface WizardEventListener {
	
	public void wizardFinished(WizardEvent event);
	
	public void wizardCancelled(WizardEvent event);
	
}
