/*
 * Reads the aggregate cpu line of /proc/stat and keeps its total and idle counts as a baseline. A
 * read or parse failure zeroes both values.
 */
package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;

/** Samples total and idle CPU time from /proc/stat, which apps may read only before Android O. */
public class CpuMonitor {
    private long lastTotal, lastIdle;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    public CpuMonitor(Context context) {
        reset();
    }

    public synchronized void reset() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // The first field is the cpu label, so summing starts at index 1; fields[4] is the
            // fourth number, the idle column.
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            lastTotal = total;
            lastIdle = Long.parseLong(fields[4]);
        } catch (Exception e) {
            lastTotal = lastIdle = 0;
        }
    }
}
