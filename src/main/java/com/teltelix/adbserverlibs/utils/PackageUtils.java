/*
 * Provides thin readers over PackageManager and PackageInfo for facts about installed packages.
 * Helpers that take a PackageInfo read fields of an object the caller has already fetched. Helpers
 * that take a package name query PackageManager on each call.
 */
package com.teltelix.adbserverlibs.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.List;

public abstract class PackageUtils {

    public static List<PackageInfo> getInstalledPackages(Context context) {
        // GET_UNINSTALLED_PACKAGES adds packages removed with their data kept, and
        // GET_DISABLED_COMPONENTS adds disabled components. The list is therefore wider than the
        // default one.
        return context.getPackageManager().getInstalledPackages(
                PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
    }

    public static String getVersionName(PackageInfo packageInfo) {
        return packageInfo.versionName;
    }

    public static long getVersionCode(PackageInfo packageInfo) {
        // getLongVersionCode exists only from P on. Before that, the int versionCode field is
        // widened to long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    public static boolean isSystemApp(PackageInfo packageInfo) {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static String getApkPath(PackageInfo packageInfo) {
        return packageInfo.applicationInfo.sourceDir;
    }

    /**
     * The package's MAIN/LAUNCHER activity, or null when it has none.
     */
    public static ResolveInfo resolveLauncherActivity(Context context, String packageName) {
        // setPackage limits the MAIN/LAUNCHER query to this package's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        // When several activities match, the first one returned is used.
        return activities.isEmpty() ? null : activities.get(0);
    }

    public static boolean hasLauncherActivity(Context context, String packageName) {
        return resolveLauncherActivity(context, packageName) != null;
    }

    public static Intent getLaunchIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * The app's icon drawn into a bitmap, or null for a package that is not installed.
     */
    public static Bitmap getAppIcon(Context context, String packageName) {
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // Some drawables report -1 as their intrinsic size. Clamping to 1 keeps createBitmap from
        // throwing on a zero or negative size; for example, -1 by -1 becomes a 1 by 1 bitmap.
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A drawable's bounds start empty, so without this call draw would leave the bitmap blank.
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}
