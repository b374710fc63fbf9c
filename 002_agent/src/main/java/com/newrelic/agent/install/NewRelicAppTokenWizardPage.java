/*
 * Collects the application token as one wizard step. beforeEnter copies the model's token into a
 * text field, validate rejects blank input, and leave writes the field's text back to the model.
 * Next moves to CONFIRM and Back moves to SELECT_APPLICATION, each through ui.setPage, which calls
 * leave on this page first.
 */
package com.newrelic.agent.install;

import com.newrelic.agent.install.wizard.SimpleWizardPage;
import com.newrelic.agent.install.wizard.WizardInstallModel;
import com.newrelic.agent.install.wizard.WizardUI;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class NewRelicAppTokenWizardPage extends SimpleWizardPage<Page> {
	
	private static final long serialVersionUID = 1L;
	
	private final JTextField appTokenTextField;
	
	private final JPanel panel = new JPanel();
	
	public NewRelicAppTokenWizardPage() {
		appTokenTextField = new JTextField(40);
		panel.add(appTokenTextField, BorderLayout.CENTER);
		initComponent("/com/newrelic/agent/install/NewRelicAppTokenWizardPage.txt", panel);
	}
	
	@Override
	public void beforeEnter(WizardUI<Page> ui, WizardInstallModel model) {
		ui.setPrevAllowed(true);
		ui.setNextAllowed(true);
		ui.setLastPage(false);
		appTokenTextField.setText(model.getNewRelicAppToken());
	}
	
	@Override
	public void afterEnter(WizardUI<Page> ui, WizardInstallModel model) {
		appTokenTextField.requestFocus();
	}
	
	@Override
	public void leave(WizardUI<Page> ui, WizardInstallModel model) {
		// The untrimmed text is stored, so spaces typed around a token are kept; only the
		// emptiness check in validate trims.
		model.setNewRelicAppToken(appTokenTextField.getText());
	}
	
	@Override
	public void next(WizardUI<Page> ui, WizardInstallModel model, boolean finish) {
		ui.setPage(Page.CONFIRM);
	}
	
	@Override
	public void prev(WizardUI<Page> ui, WizardInstallModel model) {
		ui.setPage(Page.SELECT_APPLICATION);
	}
	
	@Override
	public boolean validate(WizardUI<Page> ui, WizardInstallModel model) {
		// Whitespace-only input counts as empty. On failure the field is refocused and its text
		// selected for retyping, and returning false keeps the wizard on this page.
		if (appTokenTextField.getText().trim().length() == 0) {
			ui.showError("Please enter your New Relic Application Token in the field provided!");
			appTokenTextField.requestFocus();
			appTokenTextField.selectAll();
			return false;
		}
		return true;
	}
}
