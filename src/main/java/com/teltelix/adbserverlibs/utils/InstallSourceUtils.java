/*
 * Reports which package installed a given app, choosing the PackageManager API by platform level.
 */
package com.teltelix.adbserverlibs.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class InstallSourceUtils {

    /**
     * The package name of the app that installed the package, or null when it is unknown.
     */
    public static String getInstallSource(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // From Android R the installer comes from getInstallSourceInfo. Earlier levels use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(packageName);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            Logger.log("InstallSourceUtils", "getInstallSource error:" + e.getMessage());
            return null;
        }
    }
}
