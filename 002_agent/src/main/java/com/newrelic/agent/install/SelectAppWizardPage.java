/*
 * First wizard step: picks the Android project, either typed in or chosen in a file dialog, and
 * fills the shared model with what later steps read from that project. validate checks the path
 * before Next is honoured. leave then resolves the SDK location, the build target, an SdkManager
 * and the app info, in that order, since the SdkManager needs the SDK path. A path naming a file
 * rather than a directory is replaced by its parent throughout, so picking AndroidManifest.xml in
 * the dialog selects its project.
 */
package com.newrelic.agent.install;

import com.android.io.FolderWrapper;
import com.android.sdklib.SdkManager;
import com.android.sdklib.internal.project.ProjectProperties;
import com.android.sdklib.internal.project.ProjectProperties.PropertyType;
import com.android.utils.ILogger;
import com.newrelic.agent.install.wizard.SimpleWizardPage;
import com.newrelic.agent.install.wizard.WizardInstallModel;
import com.newrelic.agent.install.wizard.WizardUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class SelectAppWizardPage extends SimpleWizardPage<Page> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * A field initializer, so the action exists before the constructor body builds the Browse
	 * button from it.
	 */
	private final Action BROWSE_ACTION = new BrowseAction();
	
	private JTextField pathTextField;
	
	private JButton browseButton;
	
	public SelectAppWizardPage() {
		pathTextField = new JTextField(40);
		browseButton = new JButton(BROWSE_ACTION);
		
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// The text field sits in column 0 with weightx 1.0 and takes all extra width; the button
		// in column 1 with weightx 0 keeps its preferred size.
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0,0,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		panel.add(pathTextField, c);
		
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(0,0,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		panel.add(browseButton, c);
		
		initComponent("/com/newrelic/agent/install/SelectAppWizardPage.txt", panel);
	}
	
	@Override
	public void beforeEnter(WizardUI<Page> ui, WizardInstallModel model) {
		// Back is disabled on this entry page, and prev below does nothing either way.
		ui.setPrevAllowed(false);
		ui.setNextAllowed(true);
		ui.setLastPage(false);
		
		File projectDir = model.getAppDirectory();
		// A null directory on the first visit shows an empty field. On a return visit the stored
		// directory is shown, not the typed text, so a typed manifest path comes back as its
		// folder.
		pathTextField.setText(projectDir == null ? "" : projectDir.getAbsolutePath());
	}
	
	@Override
	public void afterEnter(WizardUI<Page> ui, WizardInstallModel model) {
		pathTextField.requestFocus();
	}
	
	@Override
	public void leave(WizardUI<Page> ui, WizardInstallModel model) {
		ILogger logger = model.getLogger();
		File path = new File(pathTextField.getText());
		File projectDir;
		// isDirectory is false both for a file and for a path that does not exist, so either falls
		// back to the parent, e.g. /work/app/AndroidManifest.xml gives /work/app.
		if (path.isDirectory()) {
			projectDir = path;
		} else {
			projectDir = path.getParentFile();
		}
		model.setAppDirectory(projectDir);
		
		// sdk.dir should point to the android sdk directory, stored in
		// local.properties. if we can't figure it out, check the sdkdir
		// system property and then the env var ANDROID_HOME (alternative ways
		// of handling it).
		ProjectProperties localProperties = ProjectProperties.load(new FolderWrapper(projectDir), PropertyType.LOCAL);
		// sdkDir stays null if local.properties is absent. An empty value falls through to
		// the property and ANDROID_HOME below.
		String sdkDir = null;
		if (localProperties != null) {
			sdkDir = localProperties.getProperty(ProjectProperties.PROPERTY_SDK);
			if (sdkDir != null && !"".equals(sdkDir)) {
				model.setAndroidHome(new File(sdkDir));
			}
		}
		if (sdkDir == null || "".equals(sdkDir)) {
			// The system property wins; ANDROID_HOME is only the default passed to getProperty and
			// is used when the property is unset.
			sdkDir = System.getProperty(Main.P_SDKDIR, System.getenv("ANDROID_HOME"));
			// The process exits from inside a UI callback, with no dialog. An empty property or
			// ANDROID_HOME is not caught here and becomes File("").
			if (sdkDir == null) {
				logger.error(null, "Could not determine Android SDK directory!");
				System.exit(1);
			}
			model.setAndroidHome(new File(sdkDir));
		}
		
		// project.properties should have a target which defines the Android
		// platform we're building for (we'll need that info, later)
		ProjectProperties projectProperties = ProjectProperties.load(new FolderWrapper(projectDir), PropertyType.PROJECT);
		model.setBuildTargetHash(null);
		if (projectProperties != null) {
			String buildTarget = projectProperties.getProperty(ProjectProperties.PROPERTY_TARGET);
			if (buildTarget != null && !"".equals(buildTarget)) {
				model.setBuildTargetHash(buildTarget);
			}
		}
		// A target stored on an earlier pass through this page is cleared above, so only the
		// chosen project's target counts.
		if (model.getBuildTargetHash() == null) {
			logger.error(null, "Could not determine project build target!");
			System.exit(1);
		}
		
		// initialize sdk manager so we can know about build tools, etc.
		SdkManager sdkManager = SdkManager.createManager(model.getAndroidHome().getAbsolutePath(), model.getLogger());
		model.setSdkManager(sdkManager);
		
		// model may use this package name / package path later
		model.setAppInfo(new AndroidAppInfo(new FolderWrapper(projectDir)));
	}
	
	@Override
	public void next(WizardUI<Page> ui, WizardInstallModel model, boolean finish) {
		ui.setPage(Page.NEW_RELIC_APP_TOKEN);
	}
	
	@Override
	public void prev(WizardUI<Page> ui, WizardInstallModel model) {
		// can't go back
	}
	
	@Override
	public boolean validate(WizardUI<Page> ui, WizardInstallModel model) {
		if (pathTextField.getText().trim().length() == 0) {
			ui.showError("Please specify the path to your Android project");
			pathTextField.requestFocus();
			pathTextField.selectAll();
			return false;
		}
		
		if (!isValidAndroidProject(new File(pathTextField.getText()))) {
			ui.showError("That does not appear to be a valid Android project directory");
			pathTextField.requestFocus();
			pathTextField.selectAll();
			return false;
		}
		
		File path = new File(pathTextField.getText());
		// The warning does not block: validate still returns true, so Next proceeds once the
		// dialog is dismissed.
		if (new File(path.isDirectory() ? path : path.getParentFile(), "custom_rules.xml").exists()) {
			ui.showWarning(
				"It looks like you already have a custom_rules.xml file.\n\n" +
				"We will generate nr_custom_rules.xml -- you will need to manually call\n" +
				"these targets from your own custom_rules.xml");
		}
		return true;
	}
	
	/**
	 * Opens a chooser seeded from the typed path and writes the chosen absolute path back into the
	 * field; the model is updated only later, in leave.
	 */
	private final class BrowseAction extends AbstractAction {
		    
		private static final long serialVersionUID = 1L;
		
		public BrowseAction() {
			super ("Browse ...");
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			
			File dir = null;
			
			boolean pathEntered = (pathTextField.getText().trim().length() > 0);
			if (pathEntered) {
				dir = new File(pathTextField.getText());
				// An existing path opens the chooser at its parent so the entry itself is listed.
				// For a root path getParentFile is null and the working directory is used instead.
				if (dir.exists()) {
					dir = dir.getParentFile();
				}
			}
			if (dir == null) {
				dir = new File(System.getProperty("user.dir"));
			}
			JFileChooser chooser = new JFileChooser(dir);
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileFilter(new FileFilter() {

				@Override
				public String getDescription() {
					return "Android Application projects";
				}

				@Override
				public boolean accept(File f) {
					// Directories must stay listed so the user can navigate and pick them, since
					// the mode allows both files and directories.
					return f.isDirectory() || f.getName().equals("AndroidManifest.xml");
				}
				
			});
			
			if (chooser.showOpenDialog(SelectAppWizardPage.this.getParent()) == JFileChooser.APPROVE_OPTION) {
				pathTextField.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		}
	}
	
	/**
	 * Uses the same file-to-parent rule as leave. A bare relative name such as "foo" has no parent
	 * and is rejected.
	 */
	private boolean isValidAndroidProject(File path) {
		File projectDir;
		if (path.isDirectory()) {
			projectDir = path;
		} else {
			projectDir = path.getParentFile();
		}
		if (projectDir == null) {
			return false;
		}
		
		// Both files must exist in the directory; project.properties is also where leave later
		// reads the build target.
		return new File(projectDir.getAbsolutePath() + File.separator + "AndroidManifest.xml").exists() &&
			new File(projectDir.getAbsolutePath() + File.separator + "project.properties").exists();
	}
}
