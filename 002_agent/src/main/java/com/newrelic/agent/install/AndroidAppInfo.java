/*
 * Wraps an Android project folder and answers questions about it: the manifest located once at
 * construction, whether project.properties loads, its build target, and the agent settings in
 * assets/newrelic.properties. Each property lookup reloads its file on every call, so results
 * follow later edits on disk.
 */
package com.newrelic.agent.install;

import com.android.io.IAbstractFile;
import com.android.io.IAbstractFolder;
import com.android.sdklib.internal.project.ProjectProperties;
import com.android.xml.AndroidManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class AndroidAppInfo {
    private final IAbstractFile manifestFile;
    private final IAbstractFolder projectDir;
    
    public AndroidAppInfo(IAbstractFolder projectDir) {
        manifestFile = AndroidManifest.getManifest(projectDir);
        this.projectDir = projectDir;
    }
    
    public IAbstractFile getManifestFile() {
        return manifestFile;
    }
    
    public IAbstractFolder getProjectDir() {
        return projectDir;
    }
    
    public boolean isProjectConfigured() {
        // Configured only means the PROJECT property file could be loaded; its contents are not
        // checked.
        ProjectProperties properties = ProjectProperties.load(getProjectDir(), ProjectProperties.PropertyType.PROJECT);
        return properties != null;
    }
    
    public Properties getNewRelicConfig() throws IOException {
        // Throws when assets/newrelic.properties is absent; the finally block closes the stream
        // whether or not loading fails.
        FileInputStream in = new FileInputStream(getProjectDir().getOsLocation() + File.separator + "assets" + File.separator + "newrelic.properties");
        try {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } finally {
            in.close();
        }
    }

    public String getBuildTarget() {
        ProjectProperties properties = ProjectProperties.load(getProjectDir(), ProjectProperties.PropertyType.PROJECT);
        if (properties != null) {
            return properties.getProperty("target");
        }
        return null;
    }
}
