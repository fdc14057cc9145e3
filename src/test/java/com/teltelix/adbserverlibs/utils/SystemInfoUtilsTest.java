/*
 * Checks SystemInfoUtils' device and battery readings on the example device. Two of its private
 * parsers are also called directly through reflection with hand-written dumpsys text.
 */
package com.teltelix.adbserverlibs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.os.Build;

import com.teltelix.adbserverlibs.ServerExample;
import com.teltelix.adbserverlibs.model.BatteryInfo;
import com.teltelix.adbserverlibs.model.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Device and battery info on the example's device: the stand-ins' `dumpsys battery` and `wm`
 * print stubs/device, and memory and disk are this machine's.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoUtilsTest {

    private Context context;

    @Before
    public void installDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ServerExample.installDevice(context);
        AppContextHolder.instance.setContext(context);
    }

    /**
     * The parsers are looked up by name and by a single String parameter. Renaming one or changing
     * its signature fails these tests at run time with NoSuchMethodException, not at compile time.
     */
    private static String parse(String method, String value) throws Exception {
        Method parser = SystemInfoUtils.class.getDeclaredMethod(method, String.class);
        parser.setAccessible(true);
        // Invoking with a null target works only because the parsers are static.
        return (String) parser.invoke(null, value);
    }

    @Test
    public void deviceInfoCombinesBuildScreenHostAndBattery() {
        DeviceInfo info = SystemInfoUtils.getDeviceInfo(context);
        assertEquals(Build.MODEL, info.model);
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.sdkVersion);
        assertEquals("1080", info.screenWidth);
        assertEquals("2400", info.screenHeight);
        assertEquals("440", info.screenDpi);
        // Memory and storage come from the host, so the test rules out only the "Unknown" and "0B"
        // values instead of checking exact sizes.
        assertNotEquals("Unknown", info.totalMemory);
        assertNotEquals("0B", info.totalMemory);
        assertNotEquals("Unknown", info.storageTotal);
        assertNotEquals("0B", info.storageTotal);
        assertEquals("87%", info.currentBatteryPercent);
        assertEquals("Good", info.batteryHealth);
    }

    /** surefire lets the JVM see one CPU, so only the count of /proc/cpuinfo can pass. */
    @Test
    public void cpuCoreCountIsTheProcessorsOfCpuinfo() throws Exception {
        // The count is read from the host's /proc/cpuinfo, so this test needs a host that has that
        // file.
        long processors = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream()
                .filter(line -> line.contains("processor")).count();
        assertEquals(String.valueOf(processors), SystemInfoUtils.getDeviceInfo(context).cpuNum);
    }

    @Test
    public void batteryInfoParsesEveryFieldOfDumpsys() {
        BatteryInfo info = SystemInfoUtils.getBatteryInfo(context);
        assertEquals("87%", info.currentBatteryPercent);
        assertEquals("2", info.batteryStatus);
        assertEquals("28.5 °C", info.batteryTemperature);
        assertEquals("4215 mV", info.batteryVoltage);
        assertEquals("Good", info.batteryHealth);
        assertEquals("USB", info.chargeType);
        assertEquals("2755 mAh", info.chargeCounter);
        assertEquals("1500 mA", info.maxChargingCurrent);
        assertEquals("5 V", info.maxChargingVoltage);
        assertEquals("Li-ion", info.batteryTechnology);
        assertEquals("100", info.batteryScale);
        assertEquals("1", info.chargingState);
        assertEquals("4", info.capacityLevel);
        // Only the value "-1.0mAh" is ruled out; no exact capacity is expected.
        assertNotEquals("-1.0mAh", info.totalBattery);
    }

    @Test
    public void batteryPercentScalesLevelAndFallsBackOnBadScale() throws Exception {
        // The percent is level times 100 divided by scale: 45 of 50 gives 90%. A scale of 0, or no
        // scale line, gives the level itself, 45%. With no level line the result is N/A.
        assertEquals("90%", parse("parseBatteryPercent", "  level: 45\n  scale: 50"));
        assertEquals("45%", parse("parseBatteryPercent", "  level: 45\n  scale: 0"));
        assertEquals("45%", parse("parseBatteryPercent", "  level: 45"));
        assertEquals("N/A", parse("parseBatteryPercent", "  scale: 100"));
    }

    @Test
    public void chargeTypePrefersTheFirstPowerSource() throws Exception {
        // The first powered source listed wins: with AC and USB both true the answer is AC, and
        // with none true it is None.
        assertEquals("AC", parse("parseChargeType", "  AC powered: true\n  USB powered: true"));
        assertEquals("None", parse("parseChargeType", "  AC powered: false"));
    }
}
