/*
 * Gathers device, CPU, memory, battery, screen, storage and sensor details into a DeviceInfo, or
 * battery-only details into a BatteryInfo, all as display-ready strings. Values come from Build
 * constants, from system services reached through AppContextHolder's context, from reflection on
 * an internal power profile class, and from shell commands run by runCommand. Each battery request
 * runs dumpsys battery once; extractField pulls single fields out of that text, and small parse
 * helpers convert them to units or codes. Most lookups fall back to "N/A" or "Unknown" when a
 * value is missing or unparseable.
 */
package com.teltelix.adbserverlibs.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.google.gson.Gson;
import com.teltelix.adbserverlibs.model.BatteryInfo;
import com.teltelix.adbserverlibs.model.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declared abstract and holding only static members, so it is used through its static methods and
 * is never instantiated directly.
 */
public abstract class SystemInfoUtils {

    /**
     * Returns the trimmed text after "fieldName:" on the first line that starts, after optional
     * whitespace, with exactly that name, and logs it under the "BatteryInfo" tag. For example, "
     * level: 85" gives "85". Because the name must open the line, "level" does not match a
     * "Capacity level:" line. Null or empty input and a missing field both give "N/A".
     */
    private static String extractField(String content, String fieldName) {
        if (content == null || content.isEmpty()) return "N/A";
        
        // MULTILINE makes ^ and $ match at each line of the dumpsys text, and Pattern.quote keeps
        // names with spaces, such as "Charge counter", literal.
        Pattern pattern = Pattern.compile(
            "^\\s*" + Pattern.quote(fieldName) + ":\\s*(.+)$", 
            Pattern.MULTILINE
        );
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            String value = matcher.group(1).trim();
            Logger.log("BatteryInfo", fieldName + " = " + value);
            return value;
        }
        return "N/A";
    }

    /**
     * Runtime.exec(String) splits the command on whitespace and starts it without a shell, so each
     * word becomes a separate argument. The result is every stdout line joined with newlines and
     * then trimmed. Stderr is not read, so a failing command usually yields "". On IOException or
     * interruption, whatever output was collected so far is returned.
     */
    private static String runCommand(String cmd) {
        Process process = null;
        BufferedReader reader = null;
        StringBuilder output = new StringBuilder();

        try {
            process = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            // Waiting only after stdout reaches end-of-stream means the child is never blocked on
            // a full output pipe while this thread waits.
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                // The process is destroyed in finally, so it is released even when reading throws.
                process.destroy();
            }
        }
        return output.toString().trim();
    }

    /**
     * The key is inserted unquoted, so it acts as a regex. The caller's "Hardware|model name"
     * matches whichever of those lines appears first, and group 2 holds the text after the colon,
     * e.g. "Hardware\t: X" gives "X".
     */
    private static String findCpuinfoValue(String cpuinfo, String key) {
        Pattern pattern = Pattern.compile("^(" + key + ")\\s*:\\s*(.*)", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(cpuinfo);
        if (matcher.find()) {
            return matcher.group(2);
        }
        return "N/A";
    }

    /**
     * Fills every section in a fixed order. Battery fields share a single dumpsys battery output
     * instead of running the command once per field.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();

        // 设备和操作系统
        deviceInfo.id = Build.ID;
        deviceInfo.product = Build.PRODUCT;
        deviceInfo.model = Build.MODEL;
        deviceInfo.brand = Build.BRAND;
        deviceInfo.device = Build.DEVICE;
        deviceInfo.board = Build.BOARD;
        deviceInfo.manufacturer = Build.MANUFACTURER;
        // Stores the ABI array as a JSON array string, e.g. ["arm64-v8a","armeabi-v7a"].
        deviceInfo.abi = new Gson().toJson(getSupportedAbis());
        deviceInfo.hardware = Build.HARDWARE;
        deviceInfo.androidVersion = Build.VERSION.RELEASE;
        deviceInfo.sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        deviceInfo.codename = Build.VERSION.CODENAME;
        deviceInfo.incremental = Build.VERSION.INCREMENTAL;
        deviceInfo.release = Build.VERSION.RELEASE;

        // CPU 信息
        deviceInfo.cpuName = getCpuName();
        deviceInfo.cpuNum = getCpuCoreCount();
        deviceInfo.cpuFreq = getCpuMaxFreq();

        // 运行内存
        deviceInfo.totalMemory = getTotalMemory();
        deviceInfo.availableMemory = getAvailableMemory();

        // 电池信息
        String batteryOutput = runCommand("dumpsys battery");
        // The capacity is a double, so 4000 becomes "4000.0mAh", and a failed reflection lookup
        // becomes "-1.0mAh".
        deviceInfo.totalBattery = getBatteryCapacity(AppContextHolder.instance.getContext()) + "mAh";
        deviceInfo.currentBatteryPercent = parseBatteryPercent(batteryOutput);
        deviceInfo.batteryStatus = parseBatteryStatus(extractField(batteryOutput, "status"));
        deviceInfo.batteryTemperature = parseBatteryTemperature(extractField(batteryOutput, "temperature"));
        deviceInfo.batteryVoltage = parseBatteryVoltage(extractField(batteryOutput, "voltage"));
        deviceInfo.batteryHealth = parseBatteryHealth(extractField(batteryOutput, "health"));

        // 屏幕信息
        String[] screenInfo = getScreenInfo();
        deviceInfo.screenWidth = screenInfo[0];
        deviceInfo.screenHeight = screenInfo[1];
        deviceInfo.screenDpi = screenInfo[2];

        // 存储
        fillStorageInfo(deviceInfo);

        // 传感器
        deviceInfo.sensors = getSensorNames();

        return deviceInfo;
    }


    /**
     * Covers the same battery fields as getDeviceInfo plus charging source, counters, limits and
     * raw technology, scale and charging-state text, all parsed from one dumpsys battery output.
     */
    public static BatteryInfo getBatteryInfo(Context context){
        BatteryInfo batteryInfo=new BatteryInfo();
        String batteryOutput = runCommand("dumpsys battery");
        batteryInfo.totalBattery=getBatteryCapacity(AppContextHolder.instance.getContext())+"mAh";
        batteryInfo.currentBatteryPercent=parseBatteryPercent(batteryOutput);
        batteryInfo.batteryStatus=parseBatteryStatus(extractField(batteryOutput, "status"));
        batteryInfo.batteryTemperature=parseBatteryTemperature(extractField(batteryOutput, "temperature"));
        batteryInfo.batteryVoltage=parseBatteryVoltage(extractField(batteryOutput, "voltage"));
        batteryInfo.batteryHealth=parseBatteryHealth(extractField(batteryOutput, "health"));
        batteryInfo.chargeType=parseChargeType(batteryOutput);
        batteryInfo.chargeCounter=parseChargeCounter(extractField(batteryOutput, "Charge counter"));
        batteryInfo.maxChargingCurrent=parseMaxChargingCurrent(extractField(batteryOutput, "Max charging current"));
        batteryInfo.maxChargingVoltage=parseMaxChargingVoltage(extractField(batteryOutput, "Max charging voltage"));
        batteryInfo.batteryTechnology=extractField(batteryOutput, "technology");
        batteryInfo.batteryScale=extractField(batteryOutput, "scale");
        batteryInfo.chargingState=extractField(batteryOutput, "Charging state");
        batteryInfo.capacityLevel=parseCapacityLevel(extractField(batteryOutput, "Capacity level"));
        return batteryInfo;
    }

    /**
     * 解析当前电量百分比
     */
    private static String parseBatteryPercent(String batteryInfo) {
        String level = extractField(batteryInfo, "level");
        String scale = extractField(batteryInfo, "scale");
        
        if (level.equals("N/A")) return "N/A";
        
        try {
            int levelValue = Integer.parseInt(level);
            // 如果scale为N/A，默认使用100（标准百分比）
            int scaleValue = scale.equals("N/A") ? 100 : Integer.parseInt(scale);
            
            if (scaleValue <= 0) {
                // 如果scale无效，直接返回原始level
                return levelValue + "%";
            }
            
            // 计算百分比
            double percentage = (levelValue * 100.0) / scaleValue;
            // Math.round on a double returns a long, so 44.5 becomes "45%" with no decimal part.
            return Math.round(percentage) + "%";
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * 计算电池容量（mAh）
     */
    public static double getBatteryCapacity(Context context) {
        double batteryCapacity = -1;
        try {
            Object powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class)
                    .newInstance(context);
            // invoke returns an Object holding a Double, which the cast unboxes.
            batteryCapacity = (double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", String.class)
                    .invoke(powerProfile, "battery.capacity");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return batteryCapacity;
    }

    /**
     * 解析电池状态
     */
    private static String parseBatteryStatus(String value) {
        if (value.equals("N/A")) return "N/A";
        try {
            int status = Integer.parseInt(value);
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    return "2";
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    return "3";
                case BatteryManager.BATTERY_STATUS_FULL:
                    return "5";
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    return "4";
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                default:
                    return "1";
            }
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * 解析电池温度
     */
    private static String parseBatteryTemperature(String value) {
        if (value.equals("N/A")) return "N/A";
        try {
            float temp = Float.parseFloat(value) / 10.0f;
            return temp + " °C";
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * 解析电池电压
     */
    private static String parseBatteryVoltage(String value) {
        // No numeric check is made; the raw text, e.g. "4123", simply gains " mV".
        if (value.equals("N/A")) return "N/A";
        return value + " mV";
    }

    /**
     * 解析电池健康状态
     */
    private static String parseBatteryHealth(String value) {
        if (value.equals("N/A")) return "N/A";
        try {
            int health = Integer.parseInt(value);
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    return "Good";
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    return "Overheat";
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    return "Dead";
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    return "Over voltage";
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    return "Unspecified failure";
                case BatteryManager.BATTERY_HEALTH_COLD:
                    return "Cold";
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                default:
                    return "Unknown";
            }
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * 解析充电类型
     */
    private static String parseChargeType(String batteryInfo) {
        if ("true".equalsIgnoreCase(extractField(batteryInfo, "AC powered"))) {
            return "AC";
        } else if ("true".equalsIgnoreCase(extractField(batteryInfo, "Wireless powered"))) {
            return "Wireless";
        } else if ("true".equalsIgnoreCase(extractField(batteryInfo, "Dock powered"))) {
            return "Dock";
        } else if ("true".equalsIgnoreCase(extractField(batteryInfo, "USB powered"))) {
            return "USB";
        }
        return "None";
    }

    /**
     * 解析充电计数器（转换为毫安时）
     */
    private static String parseChargeCounter(String value) {
        if (value.equals("N/A")) return "N/A";
        try {
            long counter = Long.parseLong(value.trim());
            return (counter / 1000) + " mAh";
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * 解析最大充电电流（转换为毫安）
     */
    private static String parseMaxChargingCurrent(String value) {
        if (value.equals("N/A")) return "N/A";
        try {
            long current = Long.parseLong(value.trim());
            return (current / 1000) + " mA";
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * 解析最大充电电压（转换为伏特）
     */
    private static String parseMaxChargingVoltage(String value) {
        if (value.equals("N/A")) return "N/A";
        try {
            long voltage = Long.parseLong(value.trim());
            DecimalFormat df = new DecimalFormat("#.##");
            return df.format((double) voltage / 1000000) + " V";
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }

    /**
     * 解析容量级别
     */
    private static String parseCapacityLevel(String value) {
        if (value.equals("N/A")) return "N/A";
        try {
            int level = Integer.parseInt(value.trim());
            switch (level) {
                case 0:
                    return "0";
                case 1:
                    return "1";
                case 2:
                    return "2";
                case 3:
                    return "3";
                case 4:
                    return "4";
                case 5:
                    return "5";
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * 格式化字节数
     */
    private static String formatBytes(long size) {
        final DecimalFormat formatter = new DecimalFormat("#.##");
        if (size < 1024) {
            return formatter.format(size) + "B";
        }
        if (size < 1024 * 1024) {
            return formatter.format(size / 1024.0) + "KB";
        }
        if (size < 1024 * 1024 * 1024) {
            return formatter.format(size / (1024.0 * 1024)) + "MB";
        }
        return formatter.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    // 获取 cpu 最大频率
    public static String getCpuMaxFreq() {
        String freqPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        String result = runCommand("cat " + freqPath);

        if (!result.isEmpty()) {
            try {
                int freqKHz = Integer.parseInt(result);
                int freqMHz = freqKHz / 1000;
                return freqMHz + " MHz";
            } catch (NumberFormatException e) {
                // 解析失败
            }
        }
        return "N/A";
    }

    /**
     * grep -c counts lines containing "processor", giving text such as "8". Empty output, for
     * example when grep cannot run, falls back to the JVM's available processor count. A run with
     * no matching line returns "0" as is.
     */
    private static String getCpuCoreCount() {
        try {
            String result = runCommand("grep -c processor /proc/cpuinfo");
            if (!result.equals("Unknown") && !result.isEmpty()) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Runtime.getRuntime().availableProcessors() + "";
    }

    // 获取 cpu name
    public static String getCpuName() {
        String cpuinfo = runCommand("cat /proc/cpuinfo");
        return findCpuinfoValue(cpuinfo, "Hardware|model name");
    }
    /**
     * Reads only the "Physical size" and "Physical density" lines, so override values that wm may
     * also print are ignored. For example, "Physical size: 1080x2400" gives width "1080" and
     * height "2400".
     */
    private static String[] getScreenInfo() {
        String width = "N/A";
        String height = "N/A";
        String dpi = "N/A";

        // 1. 获取屏幕尺寸
        String sizeResult = runCommand("wm size");
        if (sizeResult != null && !sizeResult.isEmpty()) {
            Pattern sizePattern = Pattern.compile("Physical size:\\s*(\\d+)x(\\d+)", Pattern.CASE_INSENSITIVE);
            Matcher sizeMatcher = sizePattern.matcher(sizeResult);
            if (sizeMatcher.find()) {
                width = sizeMatcher.group(1).trim();
                height = sizeMatcher.group(2).trim();
            }
        }

        // 2. 获取DPI
        String dpiResult = runCommand("wm density");
        if (dpiResult != null && !dpiResult.isEmpty()) {
            Pattern dpiPattern = Pattern.compile("Physical density:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
            Matcher dpiMatcher = dpiPattern.matcher(dpiResult);
            if (dpiMatcher.find()) {
                dpi = dpiMatcher.group(1).trim();
            }
        }

        return new String[]{width, height, dpi};
    }
    //获取ABI
    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }
    /**
     * Reports total RAM from a fresh ActivityManager.MemoryInfo, formatted by formatBytes. Any
     * exception, including a missing context or service, gives "Unknown".
     */
    private static String getTotalMemory() {
        try {
            ActivityManager am = (ActivityManager) AppContextHolder.instance.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return formatBytes(mi.totalMem);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unknown";
        }
    }

    /**
     * Same lookup as getTotalMemory but reports availMem, the memory currently available to the
     * system, at call time.
     */
    private static String getAvailableMemory() {
        try {
            ActivityManager am = (ActivityManager) AppContextHolder.instance.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return formatBytes(mi.availMem);
        } catch (Exception e) {
            e.printStackTrace();
            return "Unknown";
        }
    }

    /**
     * Measures the data partition. Available blocks are those usable by apps, so used space
     * includes any reserved blocks. The percentage keeps one decimal: 24 GB used of 64 GB gives
     * "37.5%". Any exception sets all four fields to "Unknown".
     */
    private static void fillStorageInfo(DeviceInfo info) {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            long bytesTotal = stat.getBlockSizeLong() * stat.getBlockCountLong();

            long used = bytesTotal - bytesAvailable;
            info.storageTotal = formatBytes(bytesTotal);
            info.storageFree = formatBytes(bytesAvailable);
            info.storageUsed = formatBytes(used);

            DecimalFormat df = new DecimalFormat("#.#");
            info.storageUsedPercent = df.format((double) used / bytesTotal * 100) + "%";
        } catch (Exception e) {
            e.printStackTrace();
            info.storageTotal = "Unknown";
            info.storageFree = "Unknown";
            info.storageUsed = "Unknown";
            info.storageUsedPercent = "Unknown";
        }
    }

    // 获取传感器列表
    private static String getSensorNames() {
        try {
            SensorManager sensorManager = (SensorManager) AppContextHolder.instance.getContext().getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            StringBuilder sensorsStr = new StringBuilder();
            for (Sensor sensor : sensors) {
                sensorsStr.append(sensor.getName()).append(", ");
            }
            String result = sensorsStr.toString();
            // The length check only skips trimming when the list is empty, since any non-empty
            // result ends with ", ".
            if (result.length() > 2) {
                result = result.substring(0, result.length() - 2);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "Unknown";
        }
    }
}
