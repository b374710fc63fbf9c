/*
 * String keys naming the installer's settings: build target, application token, project directory,
 * SDK directory and manager, app info, logger, and whether to add files to Git.
 */
package com.newrelic.agent.install;

public interface Constants {
    public static final String P_BUILD_TARGET = "android.buildTarget";
    public static final String P_NEWRELIC_APP_TOKEN = "newrelic.applicationToken";
    public static final String P_APP_DIRECTORY = "android.projectDir";
    public static final String P_SDK_DIR = "android.sdkDir";
    public static final String P_APP_INFO = "android.appInfo";
    public static final String P_LOGGER = "android.logger";
    public static final String P_SDK_MANAGER = "android.sdkManager";
    public static final String P_ADD_TO_GIT = "android.addToGit";
}
