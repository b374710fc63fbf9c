/*
 * Operations a page uses to steer the wizard frame: enabling Back and Next, marking the last page,
 * switching pages by key, showing format-string dialogs and registering finish and cancel
 * listeners.
 */
package com.newrelic.agent.install.wizard;

public interface WizardUI<T> {
	
	public void setNextAllowed(boolean nextAllowed);
	
	public void setPrevAllowed(boolean prevAllowed);
	
	public void setLastPage(boolean lastPage);
	
	public void setPage(T key);
	
	public boolean hasPage(T key);	
	
	public void showError(String format, Object... args);
	
	public void showWarning(String format, Object... args);
	
	public void addWizardEventListener(WizardEventListener wizardEventListener);
	
	public void removeWizardEventListener(WizardEventListener wizardEventListener);
	
}
