/*
 * Static helpers that report device and app facts. Model, brand, SDK level and ABI list come from
 * Build; the CPU name and total RAM are parsed from /proc files; package name, version code,
 * network class and config directory are looked up through a Context stored by setContext, which
 * must run before those calls. Total memory is read once and cached in memoryKb, while the CPU
 * name is re-read on every call.
 */
package com.lanvitor.rtc.internal.entity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.internal.utils.LVNetUtils;
import com.lanvitor.rtc.internal.utils.LVSystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LVAndroidDeviceInfo {
    /**
     * Used by appPackageName, appVersion, netType and configPath; it stays null until setContext
     * runs.
     */
    private static Context context;
    private static final String TAG = LVAndroidDeviceInfo.class.getSimpleName();

    // cpu 使用率
    public static float cpuUsage;

    /**
     * Returns the public static field as last assigned, 0 before any assignment.
     */
    public static float cpuUsage() {
        return cpuUsage;
    }

    // memory使用率
    public static float memoryUsage() {
        return 0;
    }

    /**
     * 手机型号
     */
    public static String model() {
        return Build.MODEL;
    }

    /**
     * cpu 型号
     */
    public static String cpu() {
        // Scans /proc/cpuinfo for the first line containing Hardware and returns the text after
        // its colon, trimmed; a line Hardware : abc gives abc.
        String cpu = null;
        BufferedReader localBufferedReader = null;
        FileReader localFileReader = null;
        try {
            localFileReader = new FileReader("/proc/cpuinfo");
            localBufferedReader = new BufferedReader(localFileReader);

            //读取一行
            while ((cpu = localBufferedReader.readLine()) != null) {
                if (cpu.contains("Hardware")) {
                    String[] meminfo = cpu.split(":");
                    cpu = meminfo[1].trim();
                    break;
                }
            }
        } catch (IOException e) {
        } finally {
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (localFileReader != null) {
                try {
                    localFileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // If no line matched, the loop ended with cpu null, so Build.HARDWARE is returned; an
        // empty value after the colon falls back the same way.
        if (!TextUtils.isEmpty(cpu))
            return cpu;
        return Build.HARDWARE;
    }

    /**
     * GPU 型号
     */
    public static String gpu() {
        return null;
    }


    /**
     * 应用包名
     */
    public static String appPackageName() {
        return context.getPackageName();
    }

    /**
     * 应用版本号
     */
    public static String appVersion() {
        return LVSystemUtils.getVersionCode(context);
    }

    /**
     * 运行的SDK 版本
     */
    public static String systemVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * 网络状态：
     *
     * @return {@link LVNetUtils}
     */
    public static int netType() {
        return LVNetUtils.getNetworkClass(context);
    }

    /**
     * 配置文件目录
     */
    private static String configPath() {
        // Absolute path of the directory LVFileUtils returns, or null when it returns none.
        File config = LVFileUtils.getConfigFileDir(context);
        if (config != null) {
            return config.getAbsolutePath();
        }
        return null;
    }

    /**
     * 手机品牌
     */
    public static String brand() {
        return Build.BRAND;
    }

    /**
     * 摄像头型号
     */
    public static String cameraInfo() {
        return null;
    }

    /**
     * 麦克风状态
     */
    public static int micStatus() {
        return 1;
    }

    /**
     * 总内存大小
     */
    public static String memory() {
        // Divides the kB count by 1024*1024 as a float and rounds up: 3870000 kB gives 3.69,
        // reported as 4GB. If the read failed, memoryKb is still 1 and the result is 1GB.
        int totalMemory = (int) Math.ceil(new Float(getMemoryKb() / (1024 * 1024)).doubleValue());
        return totalMemory + "GB";
    }


    /**
     * Reads only the first line of /proc/meminfo and takes its second whitespace-separated token,
     * so MemTotal: 3870000 kB yields 3870000.
     */
    private static float getMemoryKb() {
        // A value above the initial 1 means an earlier read succeeded and is reused; after a
        // failure the file is read again on the next call.
        if (memoryKb > 1) {
            return memoryKb;
        }
        FileReader fReader = null;
        BufferedReader bReader = null;
        try {
            fReader = new FileReader("/proc/meminfo");
            bReader = new BufferedReader(fReader, 8192);
            String line = bReader.readLine();
            String[] split = line.split("\\s+");
            bReader.close();
            if (split[1] != null) {
                memoryKb = Float.valueOf(split[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memoryKb;
    }

    private static float memoryKb = 1;

    /**
     * 设备支持的abi 列表
     */
    public static String abis() {
        // Joins Build.SUPPORTED_ABIS with single spaces, so arm64-v8a and armeabi-v7a give
        // arm64-v8a armeabi-v7a; an empty array gives null.
        List<String> supportedAbi = new ArrayList<String>();
        supportedAbi.addAll(Arrays.asList(Build.SUPPORTED_ABIS));
        int size = supportedAbi.size();
        if (size == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(supportedAbi.get(i));
            if (i != size - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
