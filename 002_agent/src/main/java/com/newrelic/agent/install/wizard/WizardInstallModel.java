/*
 * Mutable state shared by all wizard pages and handed to listeners on finish; the getters
 * implement InstallModel. When the project page is left it fills the directory, SDK home, build
 * target, SdkManager and app info, and the token page fills the token. A getter returns null until
 * the page that sets its field has been left.
 */
package com.newrelic.agent.install.wizard;

import com.android.sdklib.SdkManager;
import com.android.utils.ILogger;
import com.newrelic.agent.install.AndroidAppInfo;
import com.newrelic.agent.install.InstallModel;

import java.io.File;

public class WizardInstallModel implements InstallModel {
	
	/**
	 * The only field fixed at construction; SelectAppWizardPage logs errors through it and passes
	 * it to SdkManager.
	 */
	private final ILogger logger;
	
	private File androidHome;
	
	private AndroidAppInfo appInfo;
	
	private File appDirectory;
	
	/**
	 * Raw target value from project.properties, reset to null at the start of each pass through
	 * leave on the project page.
	 */
	private String buildTargetHash;
	
	/**
	 * Set by the confirm page when its .gitignore box is shown and checked.
	 */
	private boolean generateGitIgnore;
	
	private String newRelicAppToken;
	
	private SdkManager sdkManager;
	
	public WizardInstallModel(ILogger logger) {
		this.logger = logger;
	}
	
	@Override
	public File getAndroidHome() {
		return androidHome;
	}
	
	public void setAndroidHome(File androidHome) {
		this.androidHome = androidHome;
	}
	
	@Override
	public AndroidAppInfo getAppInfo() {
		return appInfo;
	}
	
	public void setAppInfo(AndroidAppInfo appInfo) {
		this.appInfo = appInfo;
	}
	
	@Override
	public File getAppDirectory() {
		return appDirectory;
	}
	
	public void setAppDirectory(File appDirectory) {
		this.appDirectory = appDirectory;
	}
	
	@Override
	public String getBuildTargetHash() {
		return buildTargetHash;
	}
	
	public void setBuildTargetHash(String buildTargetHash) {
		this.buildTargetHash = buildTargetHash;
	}
	
	@Override
	public boolean isGeneratingGitIgnore() {
		return generateGitIgnore;
	}
	
	public void setGenerateGitIgnore(boolean generateGitIgnore) {
		this.generateGitIgnore = generateGitIgnore;
	}
	
	@Override
	public String getNewRelicAppToken() {
		return newRelicAppToken;
	}
	
	public void setNewRelicAppToken(String newRelicAppToken) {
		this.newRelicAppToken = newRelicAppToken;
	}
	
	@Override
	public ILogger getLogger() {
		return logger;
	}
	
	@Override
	public SdkManager getSdkManager() {
		return sdkManager;
	}
	
	public void setSdkManager(SdkManager sdkManager) {
		this.sdkManager = sdkManager;
	}
}
