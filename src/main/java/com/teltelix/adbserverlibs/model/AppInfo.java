/*
 * Holds one package's details, install data and storage figures in public fields, with no logic,
 * for its caller to fill field by field. Sent through Response.success, Gson writes each field
 * under its own name, so renaming a field changes the JSON key.
 */
package com.teltelix.adbserverlibs.model;

public class AppInfo {
    public String appName;
    public String packageName;
    public String versionName;
    /**
     * This is a long because PackageUtils.getVersionCode returns the long version code from
     * Android P on.
     */
    public long versionCode;
    public boolean enable;
    public boolean suspended;
    public int targetSdkVersion;
    public int compileSdk;
    public String compileSdkVersionCodename;
    public int minSdkVersion;
    public boolean isSystemApp;
    public boolean isHasLauncherActivity;
    public String apkInstallPath;
    public long apkSize;
    public long firstInstallTime;
    public long lastUpdateTime;
    public String launcherActivity;
    public String dataPath;
    public String nativeLibraryDir;
    public int uid;
    public String installSource;
    public long allAppSize;
    public long appSize;
    public long dataSize;
    public long cacheSize;
}
