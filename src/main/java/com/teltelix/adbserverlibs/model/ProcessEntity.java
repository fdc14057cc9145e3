/*
 * Joins one running process with its package's details, so a process list carries the pid and uid
 * next to the app's name and version.
 */
package com.teltelix.adbserverlibs.model;

public class ProcessEntity {
    public String processName;
    public int pid;
    public int uid;
    public String packageName;
    public String appName;
    public boolean isLauncherAvailable;
    public boolean isSystemApp;
    public long versionCode;
    public String versionName;
    public boolean enable;
    public String iconUrl;
    public String apkInstallPath;
    public long firstInstallTime;
    public long lastUpdateTime;
}
