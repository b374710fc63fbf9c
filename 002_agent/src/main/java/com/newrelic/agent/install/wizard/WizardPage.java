/*
 * Lifecycle a wizard page implements: DefaultWizardUI calls beforeEnter, shows the component,
 * calls afterEnter, then on Next calls validate and next, on Back prev, and leave when switching
 * away.
 */
package com.newrelic.agent.install.wizard;

import java.awt.Component;

public interface WizardPage<T> {
	
	public void beforeEnter(WizardUI<T> ui, WizardInstallModel model);
	
	public void afterEnter(WizardUI<T> ui, WizardInstallModel model);
	
	public void leave(WizardUI<T> ui, WizardInstallModel model);
	
	public boolean validate(WizardUI<T> ui, WizardInstallModel model);
	
	public void next(WizardUI<T> ui, WizardInstallModel model, boolean finish);
	
	public void prev(WizardUI<T> ui, WizardInstallModel model);
	
	public Component getComponent();
}
