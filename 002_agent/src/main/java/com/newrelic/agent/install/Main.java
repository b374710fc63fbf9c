/*
 * Command-line entry point that shows the install wizard. Construction resolves the Android SDK
 * directory and exits with status 1 when none is found. run then builds a wizard model, pre-fills
 * the project directory found by scanning upward from the working directory, and opens a
 * three-page wizard. Finishing runs the installer with a dialog-based error reporter and exits
 * with 0 on success or 1 otherwise. Cancelling disposes the window and exits with 1. Messages go
 * to the console through ConsoleLogger.
 */
package com.newrelic.agent.install;

import com.android.annotations.NonNull;
import com.android.io.FolderWrapper;
import com.android.io.IAbstractFolder;
import com.android.sdklib.internal.project.ProjectProperties;
import com.android.utils.ILogger;
import com.newrelic.agent.install.wizard.DefaultWizardUI;
import com.newrelic.agent.install.wizard.WizardEvent;
import com.newrelic.agent.install.wizard.WizardEventListener;
import com.newrelic.agent.install.wizard.WizardInstallModel;
import com.newrelic.agent.install.wizard.WizardPage;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;

import javax.swing.JOptionPane;

public final class Main {
    private static final String TITLE = "New Relic for Android";
    /**
     * System property holding the SDK path, tried after local.properties.
     */
    static final String P_SDKDIR = "com.newrelic.agent.android.sdkdir";
    private static final String E_ANDROIDHOME = "ANDROID_HOME";
    
    public static void main(String[] args) {
        new Main().run(args);
    }

    /**
     * Prompt the user to install the agent via a Wizard UI
     */
    private void run(String[] args) {
        final ILogger logger = new ConsoleLogger();

        WizardInstallModel model = new WizardInstallModel(logger);
        
        File projectDir = scanForProjectDir();
        // setAppDirectory is skipped when no folder up to the root holds a manifest.
        if (projectDir != null) {
            model.setAppDirectory(projectDir);
        }
        
        // Create the wizard UI
        HashMap<Page, WizardPage<Page>> pages = new HashMap<Page, WizardPage<Page>>();
        pages.put(Page.NEW_RELIC_APP_TOKEN, new NewRelicAppTokenWizardPage());
        pages.put(Page.SELECT_APPLICATION, new SelectAppWizardPage());
        pages.put(Page.CONFIRM, new ConfirmWizardPage());
        final DefaultWizardUI<Page> wizard = new DefaultWizardUI<Page>(pages, Page.SELECT_APPLICATION, model);

        wizard.setTitle(TITLE);
        wizard.setLocationRelativeTo(null);
        wizard.addWizardEventListener(new WizardEventListener() {
            @Override
            public void wizardFinished(WizardEvent event) {
                // The installer gets the model carried by the event, and errors appear as dialogs
                // over the wizard window.
                if (!InstallUtil.install(event.getWizardModel(), new SwingErrorUI(wizard))) {
                    System.exit(1);
                } else {
                    System.exit(0);
                }
            }
            
            @Override
            public void wizardCancelled(WizardEvent event) {
                wizard.dispose();
                System.exit(1);
            }
        });
        wizard.setVisible(true);
    }
    
    /**
     * Scan the current directory upwards until you find an Android project root
     * directory
     */
    private File scanForProjectDir() {        
        // E.g. from /home/u/app/src the search checks src, then app, then u, and returns the first
        // folder holding AndroidManifest.xml. After the filesystem root it returns null.
        File dir = new File(System.getProperty("user.dir"));
        while (dir != null) {
            if (new File(dir, "AndroidManifest.xml").exists()) {
                return dir;
            }
            dir = dir.getParentFile();
        }
        return null;
    }
    
    /**
     * Looks up the Android SDK directory from local.properties, the sdkdir system
     * property or the ANDROID_HOME environment variable, and exits if none is set.
     * 
     * @throws SecurityException
     *             Security violation while invoking an operation that requires
     *             access to a system property
     */
    private Main() {
        IAbstractFolder projectDir = new FolderWrapper(System.getProperty("user.dir"));
        
        // LOCAL selects local.properties in the working directory; a missing file leaves
        // properties null.
        ProjectProperties properties = ProjectProperties.load(projectDir, ProjectProperties.PropertyType.LOCAL);
        String sdkDir = null;

        if (properties != null) {
            sdkDir = properties.getProperty("sdk.dir");
            // An sdk.dir pointing at a nonexistent path is discarded, so the next source is tried.
            if (sdkDir != null && !new File(sdkDir).exists()) {
                sdkDir = null;
            }
        }
        
        // The system property is read only when local.properties gave nothing, and ANDROID_HOME
        // only when both are missing.
        if (sdkDir == null && ((sdkDir = System.getProperty(P_SDKDIR)) == null)) {
            if ((sdkDir = System.getenv(E_ANDROIDHOME)) == null) {
                System.err.println("error: property `" + P_SDKDIR + "` is not set, nor is the `" + E_ANDROIDHOME + " environment variable");
                System.exit(1);
            }
        }
    }
    
    private static final class SwingErrorUI implements ErrorUI {
        private final Component component;
        
        public SwingErrorUI(Component component) {
            this.component = component;
        }
        
        public void show(String format, Object... args) {
            // Arguments go through String.format before display, so callers pass printf-style
            // patterns.
            JOptionPane.showMessageDialog(component, String.format(format, args), TITLE, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Tags each level: "!! " errors and "?? " warnings go to standard error, while "** " info and
     * ".." verbose lines go to standard output.
     */
    private static final class ConsoleLogger implements ILogger {
        @Override
        public void error(Throwable e, String fmt, Object... args) {
            // Trailing newlines are stripped from the pattern before formatting, e.g. "Done\n\n"
            // prints "!! Done"; a null throwable prints no stack trace.
            fmt = fmt.replaceAll("\\n+$", "");
            System.err.println("!! " + String.format(fmt, args));
            if (e != null) {
                e.printStackTrace(System.err);
            }
        }

        @Override
        public void info(@NonNull String fmt, Object... args) {
            fmt = fmt.replaceAll("\\n+$", "");
            // Here the prefix is joined into the format string before formatting, whereas error
            // and warning add theirs after.
            System.out.println(String.format("** " + fmt, args));
        }

        public void verbose(@NonNull String fmt, Object... args) {
            fmt = fmt.replaceAll("\\n+$", "");
            System.out.println(String.format(".." + fmt, args));
        }

        @Override
        public void warning(@NonNull String fmt, Object... args) {
            fmt = fmt.replaceAll("\\n+$", "");
            System.err.println("?? " + String.format(fmt, args));
        }
    }
}
