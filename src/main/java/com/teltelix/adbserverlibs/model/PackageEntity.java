/*
 * Describes one package as a row of a list reply: its identity, flags, version, icon URL and
 * install times.
 */
package com.teltelix.adbserverlibs.model;

public class PackageEntity {
    public String appName;
    public String packageName;
    public boolean isLauncherAvailable;
    public boolean isSystemApp;
    public boolean enable;
    public boolean suspended;
    public long versionCode;
    public String versionName;
    public String iconUrl;
    public String apkInstallPath;
    public long firstInstallTime;
    public long lastUpdateTime;
}
