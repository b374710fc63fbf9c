/*
 * Final wizard page offering to add .gitignore entries. On each entry the checkbox is hidden, then
 * shown only when Git.status for the project directory returns 0, so I/O errors, interruption or a
 * nonzero status leave it hidden. The checkbox holds the choice by itself, and leave copies it
 * into the model. Going back returns to the app token page.
 */
package com.newrelic.agent.install;

import com.android.utils.ILogger;
import com.newrelic.agent.install.wizard.SimpleWizardPage;
import com.newrelic.agent.install.wizard.WizardInstallModel;
import com.newrelic.agent.install.wizard.WizardUI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ConfirmWizardPage extends SimpleWizardPage<Page> {
    private final class GenerateGitIgnoreAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public GenerateGitIgnoreAction() {
            super("Generate .gitignore files?");
        }
        
        /**
         * Does nothing on click; the selection state is read later in leave.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
        }        
    }

    private static final long serialVersionUID = 1L;
    
    private final JCheckBox generateGitIgnoreCheckBox;
    
    private final Action GENERATE_GIT_IGNORE = new GenerateGitIgnoreAction();
    
    public ConfirmWizardPage() {
        generateGitIgnoreCheckBox = new JCheckBox(GENERATE_GIT_IGNORE);
        JPanel middle = new JPanel();
        middle.add(generateGitIgnoreCheckBox, BorderLayout.CENTER);
        initComponent("/com/newrelic/agent/install/ConfirmWizardPage.txt", middle);
    }

    @Override
    public void beforeEnter(WizardUI<Page> ui, WizardInstallModel model) {
        ILogger log = model.getLogger();
        
        ui.setPrevAllowed(true);
        ui.setNextAllowed(true);
        ui.setLastPage(true);

        AndroidAppInfo appInfo = model.getAppInfo();

        // Reset before probing, so a box shown on an earlier visit is hidden again if Git now
        // fails.
        generateGitIgnoreCheckBox.setVisible(false);
        try {
            if (Git.status(appInfo.getProjectDir().getOsLocation()) == 0) {
                generateGitIgnoreCheckBox.setVisible(true);
            }
        } catch (IOException e) {
            log.warning("I/O error trying to execute 'git status'");
        } catch (InterruptedException e) {
            // The interruption is only logged, not rethrown, and the box stays hidden.
            log.warning("Interrupted waiting for 'git status' to complete");
        }
    }

    @Override
    public void afterEnter(WizardUI<Page> ui, WizardInstallModel model) {
        generateGitIgnoreCheckBox.requestFocus();
    }
    
    @Override
    public boolean validate(WizardUI<Page> ui, WizardInstallModel model) {
        return true;
    }

    /**
     * Nothing is saved here; the checkbox value reaches the model only through leave.
     */
    @Override
    public void next(WizardUI<Page> ui, WizardInstallModel model,
            boolean finish) {
        // No-op
    }

    @Override
    public void prev(WizardUI<Page> ui, WizardInstallModel model) {
        ui.setPage(Page.NEW_RELIC_APP_TOKEN);
    }

    @Override
    public void leave(WizardUI<Page> ui, WizardInstallModel model) {
        // A hidden box counts as false even if it was ticked on an earlier visit, e.g.
        // visible=false, selected=true gives false.
        model.setGenerateGitIgnore(generateGitIgnoreCheckBox.isVisible() && generateGitIgnoreCheckBox.isSelected());
    }
}
