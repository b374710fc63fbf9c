package com.newrelic.agent.install;

import com.android.sdklib.SdkManager;
import com.android.utils.ILogger;

import java.io.File;

/**
 * Values the installer reads; the wizard fills them in before install runs.
 */
public interface InstallModel {

    public abstract AndroidAppInfo getAppInfo();

    public abstract File getAppDirectory();

    public abstract String getBuildTargetHash();

    public abstract boolean isGeneratingGitIgnore();

    public abstract String getNewRelicAppToken();

    public abstract ILogger getLogger();

    public abstract SdkManager getSdkManager();

    public abstract File getAndroidHome();

}
