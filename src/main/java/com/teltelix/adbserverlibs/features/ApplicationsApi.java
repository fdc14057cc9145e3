/*
 * Exposes app-management HTTP endpoints on an AsyncHttpServer, wired up by registerRoutes, which
 * maps each path to a private static handler. Every handler that targets one package reads it from
 * the packageName query parameter. Action endpoints build a pm or am command, wrap the argument
 * with shellQuote, run it through ShellUtil and report the outcome via sendShellResult. Read
 * endpoints query PackageManager, ActivityManager or AppStorageUtils, fill model objects and send
 * them as Gson-serialized Response envelopes. List endpoints sort their results with the two name
 * comparators. The only shared state is those two immutable comparators, so handlers carry no
 * per-request state between calls.
 */
package com.teltelix.adbserverlibs.features;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.teltelix.adbserverlibs.model.AppInfo;
import com.teltelix.adbserverlibs.model.PackageEntity;
import com.teltelix.adbserverlibs.model.PackageSize;
import com.teltelix.adbserverlibs.model.ProcessEntity;
import com.teltelix.adbserverlibs.model.Response;
import com.teltelix.adbserverlibs.utils.AppContextHolder;
import com.teltelix.adbserverlibs.utils.AppStorageUtils;
import com.teltelix.adbserverlibs.utils.FileOps;
import com.teltelix.adbserverlibs.utils.InstallSourceUtils;
import com.teltelix.adbserverlibs.utils.Logger;
import com.teltelix.adbserverlibs.utils.PackageUtils;
import com.teltelix.adbserverlibs.utils.ShellUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

/**
 * Abstract with only static members, so it works as a namespace of route handlers and is never
 * instantiated in this code.
 */
public abstract class ApplicationsApi {

    /**
     * Orders package rows by display name, ignoring case, for the installed and running package
     * lists. For example "alpha" sorts before "Beta" because both sides are lowercased before
     * String.compareTo. Both entries need a non-null appName, since toLowerCase is called on each.
     */
    private static final Comparator<PackageEntity> packageAppNameComparator = new Comparator<PackageEntity>() {

        // 自定义比较方法，按应用名称升序排序
        public int compareByAppName(PackageEntity p1, PackageEntity p2) {
            return p1.appName.toLowerCase().compareTo(p2.appName.toLowerCase());
        }

        @Override
        public int compare(PackageEntity p1, PackageEntity p2) {
            return compareByAppName(p1, p2);
        }

    };

    /**
     * Same case-insensitive ordering as the package comparator, but for process rows from
     * listRunningProcesses, where appName holds the process name.
     */
    private static final Comparator<ProcessEntity> processAppNameComparator = new Comparator<ProcessEntity>() {

        // 自定义比较方法，按应用名称升序排序
        public int compareByAppName(ProcessEntity p1, ProcessEntity p2) {
            return p1.appName.toLowerCase().compareTo(p2.appName.toLowerCase());
        }

        @Override
        public int compare(ProcessEntity p1, ProcessEntity p2) {
            return compareByAppName(p1, p2);
        }

    };

    /**
     * Gson omits null fields by default, so blanking every nullable string keeps each of these
     * keys present in the JSON sent to the client. Numeric and boolean fields are primitives or
     * are left as they are, so only strings are touched. It runs in both storage callbacks just
     * before serialization, after all fields have been filled.
     */
    private static void normalizeAppInfo(AppInfo appInfo) {
        if (appInfo.appName == null)                   appInfo.appName = "";
        if (appInfo.packageName == null)               appInfo.packageName = "";
        if (appInfo.versionName == null)               appInfo.versionName = "";
        if (appInfo.compileSdkVersionCodename == null) appInfo.compileSdkVersionCodename = "";
        if (appInfo.launcherActivity == null)          appInfo.launcherActivity = "";
        if (appInfo.apkInstallPath == null)            appInfo.apkInstallPath = "";
        if (appInfo.dataPath == null)                  appInfo.dataPath = "";
        if (appInfo.nativeLibraryDir == null)          appInfo.nativeLibraryDir = "";
        if (appInfo.installSource == null)             appInfo.installSource = "";
    }

    /**
     * 打开应用详情
     */
    private static void openAppDetailSettings(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // The raw query value is joined to the "package:" scheme first and the whole URI is quoted
        // as one argument. A missing parameter would come through String.valueOf as
        // "package:null".
        String packageUri = "package:" + request.getQuery().getString("packageName");
        // Starting the APPLICATION_DETAILS_SETTINGS action with a package: data URI opens the
        // system's app info screen for that package on the device.
        String cmd = "am start -a android.settings.APPLICATION_DETAILS_SETTINGS -d " + shellQuote(packageUri);
        Logger.log("ApplicationsApi", "command:" + cmd);
        ShellUtil.ShellResult shellResult = ShellUtil.execCmd(cmd, false);
        sendShellResult(shellResult, response);
    }

    private static void archivePackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // Runs pm archive for the named package. The result is logged with the command itself as
        // the tag, and then sent through sendShellResult like every other shell action.
        String cmd = "pm archive " + shellQuote(packageName);
        ShellUtil.ShellResult result = ShellUtil.execCmd(cmd, false);
        Logger.log(cmd, result.toString());
        sendShellResult(result, response);
    }

    /**
     * 清除应用数据
     */
    private static void clearPackageData(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // pm clear wipes the package's data and cache. Exit code 0 becomes a 200 success whose
        // payload is the command's stdout.
        ShellUtil.ShellResult result = ShellUtil.execCmd("pm clear " + shellQuote(packageName), false);
        sendShellResult(result, response);
    }

    /**
     * 清除应用缓存
     */
    private static void clearAppCache(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
            throws PackageManager.NameNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String packageName = request.getQuery().getString("packageName");
        Context context = AppContextHolder.ContextProvider.getContext();
        // createPackageContext throws NameNotFoundException for an unknown package. That exception
        // escapes this method before anything is sent.
        Context appContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
        PackageManager pm = appContext.getPackageManager();
        // deleteApplicationCacheFiles is looked up by reflection with the exact (String,
        // IPackageDataObserver) signature. If that signature is absent, NoSuchMethodException is
        // thrown; if the call is refused, invoke wraps the error in InvocationTargetException.
        // Both are declared on the method rather than caught.
        Method m = PackageManager.class.getMethod("deleteApplicationCacheFiles", String.class, IPackageDataObserver.class);
        m.invoke(pm, packageName, new CacheClearObserver());
        // The success reply goes out as soon as invoke returns, without waiting for the observer.
        // It therefore only means the request was submitted, not that the cache was actually
        // removed.
        response.send(new Gson().toJson(Response.success("")));
        response.code(200);
    }

    /**
     * Binder callback that the system calls when cache removal finishes. Its body is empty, so the
     * per-package succeeded flag is never read or reported.
     */
    private static class CacheClearObserver extends IPackageDataObserver.Stub {

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {

        }
    }

    /**
     * 禁用包
     */
    private static void disablePackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // disable-user marks the package disabled for the current user. It is the inverse of
        // enablePackage, whose pm enable turns it back on.
        String cmd = "pm disable-user " + shellQuote(packageName);
        Logger.log("ApplicationsApi", "command:" + cmd);
        ShellUtil.ShellResult shellResult = ShellUtil.execCmd(cmd, false);
        sendShellResult(shellResult, response);
    }

    /**
     * 启用包
     */
    private static void enablePackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        String cmd = "pm enable " + shellQuote(packageName);
        ShellUtil.ShellResult shellResult = ShellUtil.execCmd(cmd, false);
        sendShellResult(shellResult, response);
    }

    private static void dumpsysPackageInfo(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // Returns the full dumpsys package text for one package as the success payload. Output for
        // an unknown package still reaches the client through the same exit-code check.
        String cmd = "dumpsys package " + shellQuote(packageName);
        ShellUtil.ShellResult shellResult = ShellUtil.execCmd(cmd, false);
        sendShellResult(shellResult, response);
    }

    /**
     * 强行停止包
     */
    private static void forceStopPackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // am force-stop kills the package's processes and stops its services. The result is
        // reported by exit code only.
        String cmd = "am force-stop " + shellQuote(packageName);
        ShellUtil.ShellResult shellResult = ShellUtil.execCmd(cmd, false);
        sendShellResult(shellResult, response);
    }

    /**
     * 获取应用信息
     *
     * @throws PackageManager.NameNotFoundException
     */
    private static void getAppInfo(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
            throws PackageManager.NameNotFoundException {
        String packageName = request.getQuery().getString("packageName");
        PackageManager packageManager = AppContextHolder.ContextProvider.getContext().getPackageManager();

        // GET_UNINSTALLED_PACKAGES also matches packages that were removed but kept their data.
        // Names that are not found at all throw NameNotFoundException to the route handler.
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        AppInfo appInfo = new AppInfo();
        // The label is resolved through PackageManager, so it is the localized display name rather
        // than the package name.
        appInfo.appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        appInfo.packageName = packageInfo.packageName;
        appInfo.versionName = PackageUtils.getVersionName(packageInfo);
        appInfo.versionCode = PackageUtils.getVersionCode(packageInfo);
        appInfo.enable = packageInfo.applicationInfo.enabled;
        // FLAG_SUSPENDED is only read on Android N and later. On older releases suspended keeps
        // the AppInfo default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appInfo.suspended = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SUSPENDED) != 0;
        }
        appInfo.targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
        // ApplicationInfo.compileSdkVersion exists only from Android S. Below that, the target SDK
        // is reported in its place, so compileSdk and targetSdkVersion are equal on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appInfo.compileSdk = packageInfo.applicationInfo.compileSdkVersion;
        } else {
            appInfo.compileSdk = appInfo.targetSdkVersion;
        }

        // From S the platform supplies the codename directly, which may be null and is then
        // blanked by normalizeAppInfo. Below S, the codename is looked up from compileSdk, which
        // there equals targetSdkVersion. For example, an app targeting 33 on an older device is
        // reported as "13", and any level outside 21..36 gets "Unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appInfo.compileSdkVersionCodename = packageInfo.applicationInfo.compileSdkVersionCodename;
        } else {
            /**
             * compileSdk = 36 → Android 16
             * compileSdk = 35 → Android 15
             * compileSdk = 34 → Android 14
             * compileSdk = 33 → Android 13
             * compileSdk = 32 → Android 12L
             * compileSdk = 31 → Android 12
             * compileSdk = 30 → Android 11
             * compileSdk = 29 → Android 10
             * compileSdk = 28 → Android 9.0
             * compileSdk = 27 → Android 8.1
             * compileSdk = 26 → Android 8.0
             * compileSdk = 25 → Android 7.1
             * compileSdk = 24 → Android 7.0
             * compileSdk = 23 → Android 6.0
             * compileSdk = 22 → Android 5.1
             * compileSdk = 21 → Android 5.0
             */
            if (appInfo.compileSdk == 36) {
                appInfo.compileSdkVersionCodename = "16";
            } else if (appInfo.compileSdk == 35) {
                appInfo.compileSdkVersionCodename = "15";
            } else if (appInfo.compileSdk == 34) {
                appInfo.compileSdkVersionCodename = "14";
            } else if (appInfo.compileSdk == 33) {
                appInfo.compileSdkVersionCodename = "13";
            } else if (appInfo.compileSdk == 32) {
                appInfo.compileSdkVersionCodename = "12L";
            } else if (appInfo.compileSdk == 31) {
                appInfo.compileSdkVersionCodename = "12";
            } else if (appInfo.compileSdk == 30) {
                appInfo.compileSdkVersionCodename = "11";
            } else if (appInfo.compileSdk == 29) {
                appInfo.compileSdkVersionCodename = "10";
            } else if (appInfo.compileSdk == 28) {
                appInfo.compileSdkVersionCodename = "9.0";
            } else if (appInfo.compileSdk == 27) {
                appInfo.compileSdkVersionCodename = "8.1";
            } else if (appInfo.compileSdk == 26) {
                appInfo.compileSdkVersionCodename = "8.0";
            } else if (appInfo.compileSdk == 25) {
                appInfo.compileSdkVersionCodename = "7.1";
            } else if (appInfo.compileSdk == 24) {
                appInfo.compileSdkVersionCodename = "7.0";
            } else if (appInfo.compileSdk == 23) {
                appInfo.compileSdkVersionCodename = "6.0";
            } else if (appInfo.compileSdk == 22) {
                appInfo.compileSdkVersionCodename = "5.1";
            } else if (appInfo.compileSdk == 21) {
                appInfo.compileSdkVersionCodename = "5.0";
            } else {
                appInfo.compileSdkVersionCodename = "Unknown";
            }
        }

        // ApplicationInfo.minSdkVersion exists only from Android N. On older devices -1 marks it
        // as not available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appInfo.minSdkVersion = packageInfo.applicationInfo.minSdkVersion;
        } else {
            appInfo.minSdkVersion = -1;
        }
        appInfo.isSystemApp = PackageUtils.isSystemApp(packageInfo);
        appInfo.isHasLauncherActivity = PackageUtils.hasLauncherActivity(AppContextHolder.ContextProvider.getContext(), packageName);
        appInfo.apkInstallPath = PackageUtils.getApkPath(packageInfo);
        // File.length returns 0 when the path does not exist or cannot be read, so apkSize is 0
        // rather than an error in that case.
        appInfo.apkSize = new File(appInfo.apkInstallPath).length();
        appInfo.firstInstallTime = packageInfo.firstInstallTime;
        appInfo.lastUpdateTime = packageInfo.lastUpdateTime;
        // When the package has no launcher activity the resolve result is null and
        // launcherActivity stays null. normalizeAppInfo later turns it into an empty string.
        ResolveInfo resolveInfo = PackageUtils.resolveLauncherActivity(AppContextHolder.ContextProvider.getContext(), packageName);
        if (resolveInfo != null) {
            appInfo.launcherActivity = resolveInfo.activityInfo.name;
        }
        appInfo.dataPath = packageInfo.applicationInfo.dataDir;
        appInfo.nativeLibraryDir = packageInfo.applicationInfo.nativeLibraryDir;
        appInfo.uid = packageInfo.applicationInfo.uid;
        appInfo.installSource = InstallSourceUtils.getInstallSource(AppContextHolder.ContextProvider.getContext(), packageName);
        // The HTTP reply is written only inside this callback, never after the call returns. The
        // response is therefore completed when AppStorageUtils invokes one of the two branches,
        // possibly on another thread.
        AppStorageUtils.getAppStorageInfo(AppContextHolder.ContextProvider.getContext(), packageName, new AppStorageUtils.StorageCallback() {

            @Override
            public void onSuccess(long appSize, long dataSize, long cacheSize) { 
                // The total is the sum of the three parts. For example, appSize 10 MB, dataSize 4
                // MB and cacheSize 1 MB give allAppSize 15 MB.
                appInfo.allAppSize = appSize + dataSize + cacheSize;
                appInfo.appSize = appSize;
                appInfo.dataSize = dataSize;
                appInfo.cacheSize = cacheSize;
                normalizeAppInfo(appInfo); // 补齐空字段
                Response resp = Response.success(appInfo);
                response.send(new Gson().toJson(resp));
                response.code(200);
            }

            @Override
            public void onError(Exception e) { 
                Logger.log("", "getAppStorageInfo error:" + e.getMessage());
                // On failure the four size fields get -1 as a sentinel. The rest of the info is
                // still returned as a 200 success, so clients must treat negative sizes as unknown
                // rather than as an error reply.
                appInfo.allAppSize = -1;
                appInfo.appSize = -1;
                appInfo.dataSize = -1;
                appInfo.cacheSize = -1;
                normalizeAppInfo(appInfo); // 补齐空字段
                Response resp = Response.success(appInfo);
                response.send(new Gson().toJson(resp));
                response.code(200);
            }

        });
    }

    /**
     * 卸载包
     */
    private static void uninstallPackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // Plain pm uninstall removes the package for all users. uninstallPackageUser0 is the
        // per-user variant.
        String cmd = "pm uninstall " + shellQuote(packageName);
        ShellUtil.ShellResult result = ShellUtil.execCmd(cmd, false);
        sendShellResult(result, response);
    }

    /**
     * 列出正在运行的进程
     *
     * @throws JSONException
     */
    private static void listRunningProcesses(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
            throws JSONException {
        // Any exception in the listing, such as a null ActivityManager or process list, is caught
        // below and turned into a 501 reply. The exception is not propagated.
        try {
            PackageManager pm = AppContextHolder.ContextProvider.getContext().getPackageManager();

            ActivityManager activityManager = (ActivityManager) AppContextHolder.ContextProvider.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            List<ProcessEntity> processEntities = new ArrayList<>();

            for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
                ProcessEntity processEntity = new ProcessEntity();
                processEntity.processName = process.processName;
                processEntity.pid = process.pid;
                processEntity.uid = process.uid;

                // Only the first entry of pkgList is used to describe the process. A process with
                // no package list is still added, but carries only its name, pid and uid.
                if (process.pkgList != null && process.pkgList.length > 0) {
                    processEntity.packageName = process.pkgList[0];
                    PackageInfo pkgInfo;
                    try {
                        // A process whose package cannot be resolved is skipped entirely by the
                        // continue. It is then left out of the result list, unlike processes with
                        // an empty pkgList.
                        pkgInfo = pm.getPackageInfo(processEntity.packageName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        continue;
                    }
                    
                    // appName is set to the process name, not the app label. The sort below
                    // therefore orders by process name, for example "com.a:remote" after "com.a".
                    processEntity.appName = processEntity.processName;
                    // This overwrites packageName with the name PackageManager returned, which is
                    // the same package that was looked up from pkgList[0].
                    processEntity.packageName = pkgInfo.packageName;
                    processEntity.isLauncherAvailable = PackageUtils.hasLauncherActivity(AppContextHolder.ContextProvider.getContext(), pkgInfo.packageName);
                    processEntity.isSystemApp = PackageUtils.isSystemApp(pkgInfo);
                    processEntity.versionCode = PackageUtils.getVersionCode(pkgInfo);
                    processEntity.versionName = PackageUtils.getVersionName(pkgInfo);
                    processEntity.enable = pkgInfo.applicationInfo.enabled;
                    // Icons are not embedded in list rows. Clients fetch them separately through
                    // the icon route, so iconUrl is left empty.
                    processEntity.iconUrl = "";
                    processEntity.apkInstallPath = PackageUtils.getApkPath(pkgInfo);
                    processEntity.firstInstallTime = pkgInfo.firstInstallTime;
                    processEntity.lastUpdateTime = pkgInfo.lastUpdateTime;
                }
                processEntities.add(processEntity);
            }

            // The sort happens after all rows are built, so the reply order depends only on
            // appName and not on ActivityManager's order.
            Collections.sort(processEntities, processAppNameComparator);
            Response content = Response.success(processEntities);
            response.send(new Gson().toJson(content));
            response.code(200);
        } catch (Exception e) {
            e.printStackTrace();
            // The error reply carries the code "501" and an empty message. The cause is only
            // printed to the log.
            Response content = Response.fails("501", "");
            response.code(501);
            response.send(new Gson().toJson(content));
        }
    }

    private static void getAppSize(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // As in getAppInfo, the reply is sent from the callback, so this method returns before the
        // response is complete.
        AppStorageUtils.getAppStorageInfo(AppContextHolder.ContextProvider.getContext(), packageName, new AppStorageUtils.StorageCallback() {

            @Override
            public void onSuccess(long appSize, long dataSize, long cacheSize) { 
                // The first constructor argument is the total of the other three. For example, 10
                // + 4 + 1 MB gives 15 MB, with the parts then given in app, data, cache order.
                PackageSize packageSize = new PackageSize(
                    appSize + dataSize + cacheSize,
                    appSize,
                    dataSize,
                    cacheSize
                );
                Response resp = Response.success(packageSize);
                response.send(new Gson().toJson(resp));
                response.code(200);
            }

            @Override
            public void onError(Exception e) { 
                Logger.log("", "getAppStorageInfo error:" + e.getMessage());
                try {
                    // Unlike the success branch, the status is set before the body, and the
                    // Response object is passed to send directly instead of through Gson. The
                    // JSONException that Response.fails can throw is rethrown unchecked.
                    response.code(501);
                    response.send(Response.fails("501", e.getMessage()));
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }

        });
    }

    private static void listInstalledPackages(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        List<PackageInfo> packageInfos = PackageUtils.getInstalledPackages(AppContextHolder.ContextProvider.getContext());
        PackageManager pm = AppContextHolder.ContextProvider.getContext().getPackageManager();
        List<PackageEntity> packages = new ArrayList<>();

        for (PackageInfo packageInfo : packageInfos) {
            PackageEntity packageEntity = new PackageEntity();

            // The label is loaded only when applicationInfo is present. Otherwise appName keeps
            // the PackageEntity default.
            if (packageInfo.applicationInfo != null) {
                packageEntity.appName = packageInfo.applicationInfo.loadLabel(pm).toString();
            }
            packageEntity.packageName = packageInfo.packageName;
            packageEntity.isLauncherAvailable = PackageUtils.hasLauncherActivity(AppContextHolder.ContextProvider.getContext(), packageInfo.packageName);
            packageEntity.isSystemApp = PackageUtils.isSystemApp(packageInfo);
            packageEntity.enable = packageInfo.applicationInfo.enabled;
            // Suspension is reported only on Android N and later, where FLAG_SUSPENDED exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                packageEntity.suspended = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SUSPENDED) != 0;
            }
            packageEntity.versionCode = PackageUtils.getVersionCode(packageInfo);
            packageEntity.versionName = PackageUtils.getVersionName(packageInfo);
            packageEntity.iconUrl = "";
            packageEntity.apkInstallPath = PackageUtils.getApkPath(packageInfo);
            packageEntity.firstInstallTime = packageInfo.firstInstallTime;
            packageEntity.lastUpdateTime = packageInfo.lastUpdateTime;

            packages.add(packageEntity);
        }

        // Rows are sorted by label ignoring case, so the client receives an alphabetical list
        // regardless of PackageManager order.
        Collections.sort(packages, packageAppNameComparator);
        Response content = Response.success(packages);
        response.send(new Gson().toJson(content));
        response.code(200);
    }

    /**
     * 获取包图标
     */
    private static void getPackageIcon(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // The icon is rendered to a Bitmap, written as a PNG in a per-package file under a hidden
        // cache folder on shared storage, and then streamed back as a file response. The file is
        // overwritten on each request for the same package.
        Bitmap bitmap = PackageUtils.getAppIcon(AppContextHolder.ContextProvider.getContext(), packageName);
        // The package name is taken from the query parameter, not from the path segment matched by
        // the icon route's ".*" suffix.
        String file = "/sdcard/.DroidKitCache/" + packageName + ".png";
        FileOps.saveBitmap(file, bitmap);
        response.sendFile(new File(file));
    }

    /**
     * 发送 shell 命令结果
     */
    public static boolean sendShellResult(ShellUtil.ShellResult shellResult, AsyncHttpServerResponse response) {
        try {
            if (shellResult == null) {
                Response content = Response.fails("501", "unknown error");
                response.code(501);
                response.send(new Gson().toJson(content));
                return false;
            }
            if (shellResult.exitCode == 0) {
                Response content = Response.success(shellResult.successMsg);
                response.send(new Gson().toJson(content));
                response.code(200);
                return true;
            } else {
                // Both streams are joined so the client sees the full output. For example, empty
                // stdout and stderr "Failure" produce the message "\nFailure".
                Response content = Response.fails("501", shellResult.successMsg + "\n" + shellResult.errorMsg);
                response.code(501);
                response.send(new Gson().toJson(content));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 列出正在运行的包
     */
    private static void listRunningPackages(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        Context context = AppContextHolder.ContextProvider.getContext();
        PackageManager pm = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<PackageEntity> packages = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

        // 遍历所有正在运行的进程
        List<String> processedPackages = new ArrayList<>(); // 用于跟踪已处理的包名
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            // The null check sits in the loop condition, so a process with no pkgList simply adds
            // nothing.
            for (int i = 0; processInfo.pkgList != null && i < processInfo.pkgList.length; i++) {
                String packageName = processInfo.pkgList[i];
                if (!processedPackages.contains(packageName)) {
                    processedPackages.add(packageName); // 将包名添加到列表中
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
                        PackageEntity packageEntity = new PackageEntity();
                        packageEntity.appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                        packageEntity.packageName = packageInfo.packageName;
                        packageEntity.isLauncherAvailable = PackageUtils.hasLauncherActivity(AppContextHolder.ContextProvider.getContext(), packageInfo.packageName);
                        packageEntity.isSystemApp = PackageUtils.isSystemApp(packageInfo);
                        packageEntity.versionCode = PackageUtils.getVersionCode(packageInfo);
                        packageEntity.versionName = PackageUtils.getVersionName(packageInfo);
                        packageEntity.enable = packageInfo.applicationInfo.enabled;
                        packageEntity.iconUrl = "";
                        packageEntity.apkInstallPath = PackageUtils.getApkPath(packageInfo);
                        packageEntity.firstInstallTime = packageInfo.firstInstallTime;
                        packageEntity.lastUpdateTime = packageInfo.lastUpdateTime;

                        packages.add(packageEntity);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        Collections.sort(packages, packageAppNameComparator);
        Response content = Response.success(packages);
        response.send(new Gson().toJson(content));
        response.code(200);
    }

    private static void startLauncherActivity(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // The launch intent comes from PackageUtils. Its component is read without a null check,
        // so a package with no launch intent makes getComponent or getPackageName throw before any
        // reply is sent.
        Intent intent = PackageUtils.getLaunchIntent(AppContextHolder.ContextProvider.getContext(), packageName);
        ComponentName componentName = intent.getComponent();
        Logger.log("ApplicationsApi", "componentName:" + componentName);
        // The component is passed in package/class form, for example
        // com.example.app/com.example.app.MainActivity, quoted as a single argument to am start
        // -n.
        String cmd = "am start -n " + shellQuote(componentName.getPackageName() + "/" + componentName.getClassName());
        // The check runs on the whole command string. When the class name contains "$", as nested
        // class names do, the launch falls back to the intent's action restricted to its package
        // instead of naming the component.
        if (cmd.contains("$")) {  // 类名含 $ 时改用 action 启动
            cmd = "am start -a " + shellQuote(intent.getAction()) + " -p " + shellQuote(intent.getPackage());
        }
        ShellUtil.ShellResult shellResult = ShellUtil.execCmd(cmd, false);
        sendShellResult(shellResult, response);
    }

    /**
     * 注册路由
     */
    public static void registerRoutes(AsyncHttpServer server) {
        // Read-only endpoints are registered as GET and state-changing ones as POST. Every handler
        // reads the target package from the packageName query parameter, not from the path.
        CommonApi.registerGet(server, "/api/packages/applications", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                listInstalledPackages(request, response);
            }
        });

        // The ".*" suffix lets any path under /api/package/icon/ match, but getPackageIcon still
        // reads the package from the query string.
        CommonApi.registerGet(server, "/api/package/icon/.*", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                getPackageIcon(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/forceStop", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                forceStopPackage(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/clearData", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                clearPackageData(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/launchPackage", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                startLauncherActivity(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/disable", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                disablePackage(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/enable", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                enablePackage(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/uninstall", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                uninstallPackage(request, response);
            }
        });

        // Routed separately from uninstall because it removes the package only for user 0, rather
        // than for all users.
        CommonApi.registerPost(server, "/api/package/uninstallUser0", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                uninstallPackageUser0(request, response);
            }
        });

        // The handler declares NameNotFoundException because getAppInfo lets an unknown package
        // name propagate out of it.
        CommonApi.registerGet(server, "/api/package/appInfo", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws PackageManager.NameNotFoundException {
                getAppInfo(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/remoteGooglePlay", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                openGooglePlay(request, response);
            }
        });

        CommonApi.registerGet(server, "/api/package/dumpsysPackage", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                dumpsysPackageInfo(request, response);
            }
        });

        // The four checked exceptions come from the reflective cache call in clearAppCache and are
        // passed on unchanged.
        CommonApi.registerPost(server, "/api/package/cleanCache", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response)
                    throws PackageManager.NameNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
                clearAppCache(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/appDetailSettings", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                openAppDetailSettings(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/archive", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                archivePackage(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/suspend", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                suspendPackage(request, response);
            }
        });

        CommonApi.registerPost(server, "/api/package/unsuspend", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                unsuspendPackage(request, response);
            }
        });

        CommonApi.registerGet(server, "/api/package/appSize", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                getAppSize(request, response);
            }
        });

        CommonApi.registerGet(server, "/api/package/runningPackages", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                listRunningPackages(request, response);
            }
        });

        // Declares JSONException to match listRunningProcesses, although that method already
        // catches every exception internally.
        CommonApi.registerGet(server, "/api/package/runningPackageProcess", new CommonApi.RouteHandler() {
            @Override
            public void handle(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws JSONException {
                listRunningProcesses(request, response);
            }
        });
    }

    private static void suspendPackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // pm suspend keeps the package installed but blocks it from launching. unsuspendPackage
        // reverses it with the same quoting and reporting.
        String cmd = "pm suspend " + shellQuote(packageName);
        ShellUtil.ShellResult result = ShellUtil.execCmd(cmd, false);
        sendShellResult(result, response);
    }

    private static void openGooglePlay(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // The raw package name is appended into the market URI first, and then the whole URI is
        // quoted as one argument.
        String marketUri = "market://details?id=" + request.getQuery().getString("packageName");
        // -p restricts the VIEW intent to the com.android.vending package, so the details link
        // opens in that store app rather than a chooser or browser.
        String cmd = "am start -a android.intent.action.VIEW -p com.android.vending -d " + shellQuote(marketUri);
        Logger.log("ApplicationsApi", "command:" + cmd);
        ShellUtil.ShellResult shellResult = ShellUtil.execCmd(cmd, false);
        sendShellResult(shellResult, response);
    }

    private static void unsuspendPackage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        String cmd = "pm unsuspend " + shellQuote(packageName);
        ShellUtil.ShellResult result = ShellUtil.execCmd(cmd, false);
        sendShellResult(result, response);
    }

    private static void uninstallPackageUser0(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String packageName = request.getQuery().getString("packageName");
        // --user 0 limits the removal to user 0. It is the per-user counterpart of the plain
        // uninstall route.
        String cmd = "pm uninstall --user 0 " + shellQuote(packageName);
        ShellUtil.ShellResult result = ShellUtil.execCmd(cmd, false);
        sendShellResult(result, response);
    }

    /**
     * Wraps a value in single quotes so the shell treats it as one literal word, with each
     * embedded quote closed, escaped and reopened. For example, a'b becomes 'a'\''b'. Through
     * String.valueOf, a null value becomes the literal text 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
