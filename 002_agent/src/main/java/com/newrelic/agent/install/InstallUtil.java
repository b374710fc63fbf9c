package com.newrelic.agent.install;

/**
 * The entry point to the New Relic Android Agent installer.
 * 
 * InstallUtil requires that you provide it with an {@link InstallModel}
 * and an {@link ErrorUI}.
 * 
 * InstallUtil does not use any GUI framework directly; it is, instead,
 * designed to be invoked from a GUI, CLI, or other user interaction
 * framework.
 */
public class InstallUtil {
    private InstallUtil() {
        // No instantiation
    }
    
    /**
     * Returns false if any installation step failed; the error has already been shown through
     * errorUI.
     */
    public static boolean install(InstallModel model, ErrorUI errorUI) {
        return new Installer(model, errorUI).install();
    }
}
