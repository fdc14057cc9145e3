/*
 * Looks up a package's storage use and passes the app, data and cache byte counts to a callback.
 * Nothing is returned, so callers read the result only through onSuccess or onError.
 */
package com.teltelix.adbserverlibs.utils;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

public abstract class AppStorageUtils {

    public interface StorageCallback {
        void onSuccess(long appSize, long dataSize, long cacheSize);

        void onError(Exception e);
    }

    /**
     * Reads the package's sizes from StorageStatsManager; any failure goes to onError.
     */
    public static void getAppStorageInfo(Context context, String packageName, StorageCallback callback) {
        StorageStats stats;
        try {
            // The ApplicationInfo supplies storageUuid, the volume that queryStatsForPackage
            // needs. A package that is not installed throws NameNotFoundException here and goes to
            // onError.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            StorageStatsManager manager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            stats = manager.queryStatsForPackage(info.storageUuid, packageName, Process.myUserHandle());
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        // onSuccess is called outside the try. An exception thrown by the callback itself is
        // therefore not caught and sent to onError as a lookup failure.
        callback.onSuccess(stats.getAppBytes(), stats.getDataBytes(), stats.getCacheBytes());
    }
}
