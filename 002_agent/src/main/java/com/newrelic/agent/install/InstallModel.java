/*
 * Read-only source of what an install needs: the chosen app and its directory, build target,
 * token, .gitignore option, logger, SDK manager and Android home.
 */
package com.newrelic.agent.install;

import com.android.sdklib.SdkManager;
import com.android.utils.ILogger;

import java.io.File;

public interface InstallModel {

    public AndroidAppInfo getAppInfo();

    public File getAppDirectory();

    public String getBuildTargetHash();

    public boolean isGeneratingGitIgnore();

    public String getNewRelicAppToken();

    public ILogger getLogger();

    public SdkManager getSdkManager();

    public File getAndroidHome();

}
