/*
 * Builds a simulated device in Robolectric from a text file plus the host's memory and disk, then
 * serves the library's routes until the process is stopped. installDevice has to run before the
 * context is handed to AppContextHolder and before the routes are registered. The tests call
 * installDevice and iconColour too, so their expected values match what it installs.
 */
package com.teltelix.adbserverlibs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.teltelix.adbserverlibs.features.ApplicationsApi;
import com.teltelix.adbserverlibs.utils.AppContextHolder;
import com.teltelix.adbserverlibs.utils.SystemInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The library on its host. Robolectric stands in for the Android device: installDevice does the
 * host's part, giving it the apps of the device folder (stubs/device, or $STUB_DEVICE) and this
 * machine's memory and disk; serve then starts the library as its callers do. Surefire's default
 * includes leave it out; it runs as: mvn -q test -Dtest=ServerExample -Dport=8080
 */
@RunWith(RobolectricTestRunner.class)
public class ServerExample {

    /**
     * STUB_DEVICE overrides the default when it is set. The relative default resolves against the
     * working directory of the test run.
     */
    public static File deviceFolder() {
        String folder = System.getenv("STUB_DEVICE");
        return new File(folder != null ? folder : "stubs/device");
    }

    /** Each app's icon is one solid colour, taken from its package name. */
    public static int iconColour(String packageName) {
        // OR-ing in Color.BLACK sets every alpha bit, so any hash gives an opaque colour; for
        // example, a hash of 0x00123456 becomes 0xFF123456. The icon test compares a decoded pixel
        // with this same value.
        return Color.BLACK | packageName.hashCode();
    }

    /**
     * Installs each app of apps.txt (packageName label versionName apkPath installer codeBytes
     * dataBytes cacheBytes) with a launcher activity, an icon, its installer, its sizes and one
     * running process, and gives the device this machine's memory and disk.
     */
    public static void installDevice(Context context) throws IOException {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        StorageStatsManager storageStats = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String line : Files.readAllLines(new File(deviceFolder(), "apps.txt").toPath())) {
            // Lines starting with # and blank lines are skipped. Every other line needs all eight
            // fields, or the indexing below throws.
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            // Fields are split on runs of whitespace, so a label cannot contain spaces.
            String[] fields = line.trim().split("\\s+");
            String packageName = fields[0];
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
            packageInfo.versionName = fields[2];
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = packageName;
            packageInfo.applicationInfo.nonLocalizedLabel = fields[1];
            packageInfo.applicationInfo.enabled = true;
            packageInfo.applicationInfo.sourceDir = fields[3];
            // uids count up from FIRST_APPLICATION_UID in file order, because processes grows by
            // one per app. The process below gets the same uid.
            packageInfo.applicationInfo.uid = Process.FIRST_APPLICATION_UID + processes.size();
            // storageUuid must match the UUID the stats are registered under, because
            // AppStorageUtils passes it to queryStatsForPackage.
            packageInfo.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
            packages.installPackage(packageInfo);

            // Each app gets a MainActivity with a MAIN/LAUNCHER filter, so resolveLauncherActivity
            // finds it. The tests expect the component name packageName + ".MainActivity".
            ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
            packages.addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(launcher, filter);

            Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.eraseColor(iconColour(packageName));
            packages.setApplicationIcon(packageName, new BitmapDrawable(context.getResources(), icon));
            // The installer field is given as both the initiating and the installing package. The
            // appInfo test expects it back as installSource.
            packages.setInstallSourceInfo(packageName, fields[4], fields[4]);

            StorageStats stats = new StorageStats();
            // StorageStats.getAppBytes returns codeBytes, so this field becomes appSize.
            stats.codeBytes = Long.parseLong(fields[5]);
            stats.dataBytes = Long.parseLong(fields[6]);
            stats.cacheBytes = Long.parseLong(fields[7]);
            shadowOf(storageStats).addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);

            // pids start at 2000 in file order, so the second app runs as 2001, as the process
            // test expects.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    packageName, 2000 + processes.size(), new String[]{packageName});
            process.uid = packageInfo.applicationInfo.uid;
            processes.add(process);
        }
        // The list is set once after the loop, so it holds every app's process.
        shadowOf(activityManager).setProcesses(processes);

        // The cast needs a JVM whose bean implements com.sun.management.OperatingSystemMXBean. On
        // any other JVM it throws ClassCastException.
        com.sun.management.OperatingSystemMXBean host =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = host.getTotalPhysicalMemorySize();
        memory.availMem = host.getFreePhysicalMemorySize();
        shadowOf(activityManager).setMemoryInfo(memory);

        // Sizes are registered as 4096-byte blocks cast to int; for example, 500,000,000,000 bytes
        // becomes 122,070,312 blocks.
        File disk = new File(".");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / 4096),
                (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
    }

    @Test
    public void serve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        installDevice(context);

        // The context is set after installDevice and before registerRoutes, the order the
        // library's callers follow.
        AppContextHolder.instance.setContext(context);
        Gson gson = new Gson();
        System.out.println(gson.toJson(SystemInfoUtils.getDeviceInfo(context)));
        System.out.println(gson.toJson(SystemInfoUtils.getBatteryInfo(context)));
        AsyncHttpServer server = new AsyncHttpServer();
        ApplicationsApi.registerRoutes(server);
        // The port is read from -Dport and defaults to 8080.
        int port = Integer.parseInt(System.getProperty("port", "8080"));
        server.listen(port);
        System.out.println("listening on " + port);
        new CountDownLatch(1).await();
    }
}
