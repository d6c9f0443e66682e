/*
 * Reads /proc/cpuinfo once, in the constructor of a lazily created singleton, and keeps the
 * processor name, processor count, architecture, a feature bit set and the hardware name. Each
 * line is tested against the patterns in a fixed order, and only the first match is used. Fields
 * seen on several lines keep the last value, except features, which accumulate. Read errors are
 * logged and leave the defaults. getInfomation joins these values with the capture size given
 * through setCaptureResotion into one underscore-separated string.
 */
package com.lanvitor.rtc.internal.capture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuInfo {

    private static final int ARM_V6 = 6;
    private static final int ARM_V7 = 7;
    private static final int ARM_V8 = 8;

    public static final int ARM = 1;
    public static final int X86 = 2;

    /**
     * Single-bit flags OR-ed into mFeatures; each constant is a distinct power of two.
     */
    private static final int SWP = 1;
    private static final int HALF = 2;
    private static final int THUMB = 4;
    private static final int FASTMULT = 8;
    private static final int VFP = 16;
    private static final int EDSP = 32;
    private static final int JAVA = 1024;
    private static final int VFPV3 = 64;
    private static final int VFPV3D16 = 128;
    private static final int VFPV3D32 = 256;
    private static final int NEON = 512;

    private static CpuInfo mInstance;

    private String mProcessor = "";
    private int mProcessorNumber = 0;
    private int mArch = 0;
    private int mFamily;
    private int mFeatures = 0;
    private String mHardware = "";
    private boolean mFakeArmV7 = false;
    /**
     * Stays null when no BogoMIPS line is read.
     */
    private String mBogoMIPS;
    private String mProcessorShort = "";
    private int mCaptureWidth;
    private int mCaptureHeight;

    /**
     * synchronized, so the file is parsed only once even when several threads make the first call.
     */
    public static synchronized CpuInfo getInstance() {
        if (mInstance == null) {
            mInstance = new CpuInfo();
        }
        return mInstance;
    }

    private CpuInfo() {
        Pattern p;
        File cpu_info = new File("/proc/cpuinfo");
        BufferedReader is = null;
        FileInputStream fis = null;
        InputStreamReader reader = null;
        try {
            fis = new FileInputStream(cpu_info);
            reader = new InputStreamReader(fis);
            is = new BufferedReader(reader);
            // The patterns are case-sensitive: "Processor : name" lines set the name, while
            // lowercase "processor : N" lines are only counted.
            p = Pattern.compile("Processor\\s*:\\s*(.*)");
            Pattern pName = Pattern.compile("model name\\s*:\\s*(.*)");
            Pattern pProc = Pattern.compile("processor\\s*:\\s*\\d*");
            Pattern pBogo = Pattern.compile("BogoMIPS\\s*:\\s*(.*)");
            Pattern pFeat = Pattern.compile("Features\\s*:\\s*(.*)");
            Pattern pFamily = Pattern.compile("CPU architecture\\s*:\\s*(\\d)");
            Pattern pFamilyName = Pattern.compile("CPU architecture\\s*:\\s*(.*)");
            Pattern pHard = Pattern.compile("Hardware\\s*:\\s*(.*)");
            for (String line = null; (line = is.readLine()) != null; ) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    String cpu = m.group(1);
                    mProcessor = cpu;
                    setFamily(cpu);
                    continue;
                }

                Matcher mName = pName.matcher(line);
                if (mName.find()) {
                    String cpu = mName.group(1);
                    mProcessor = cpu;
                    setFamily(cpu);
                    continue;
                }

                // One lowercase processor line appears per core, so the count equals the number of
                // listed cores.
                Matcher mProc = pProc.matcher(line);
                if (mProc.find()) {
                    mProcessorNumber++;
                    continue;
                }

                Matcher mBogo = pBogo.matcher(line);
                if (mBogo.find()) {
                    mBogoMIPS = mBogo.group(1);
                    continue;
                }

                Matcher mFeat = pFeat.matcher(line);
                if (mFeat.find()) {
                    setFeatures(mFeat.group(1));
                    continue;
                }

                // pFamily captures one digit and is tried before pFamilyName, so a numeric value
                // such as 7 sets mArch directly, and only non-numeric values such as AArch64 reach
                // the name check.
                Matcher mFam = pFamily.matcher(line);
                if (mFam.find()) {
                    String cpu = mFam.group(1);
                    try {
                        mArch = Integer.valueOf(cpu);
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }

                Matcher mFamName = pFamilyName.matcher(line);
                if (mFamName.find()) {
                    String famName = mFamName.group(1);
                    try {
                        if (famName.equalsIgnoreCase("AArch64")) {
                            mArch = ARM_V8;
                        }
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }

                Matcher mHard = pHard.matcher(line);
                if (mHard.find()) {
                    mHardware = mHard.group(1);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
                if (reader != null)
                    reader.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the text before the first space as the short name, e.g. "ARMv7 Processor rev 1" gives
     * ARMv7, and marks the ARM family when the name contains ARM.
     */
    private void setFamily(String processor) {
        if (processor != null) {
            int spacePos = processor.indexOf(" ");
            if (spacePos > 0)
                mProcessorShort = processor.substring(0, spacePos);
            else
                mProcessorShort = processor;
        }
        if (processor.contains("ARM")) {
            mFamily = ARM;
        }
    }

    /**
     * Uses substring tests, so a vfpv3d16 entry also sets VFP and VFPV3. Example: "swp half thumb
     * fastmult vfp edsp neon vfpv3" gives 1+2+4+8+16+32+512+64 = 639.
     */
    private void setFeatures(String features) {
        if (features.contains("swp"))
            mFeatures |= SWP;

        if (features.contains("half"))
            mFeatures |= HALF;

        if (features.contains("thumb"))

            mFeatures |= THUMB;

        if (features.contains("fastmult"))
            mFeatures |= FASTMULT;

        if (features.contains("vfp"))
            mFeatures |= VFP;

        if (features.contains("edsp"))
            mFeatures |= EDSP;

        if (features.contains("vfpv3"))
            mFeatures |= VFPV3;

        if (features.contains("vfpv3d16"))
            mFeatures |= VFPV3D16;

        if (features.contains("vfpv3d32"))
            mFeatures |= VFPV3D32;

        if (features.contains("neon"))
            mFeatures |= NEON;

        if (features.contains("java"))
            mFeatures |= JAVA;
    }


    public int getFamily() {
        return mFamily;
    }

    public int getArch() {
        return mArch;
    }

    /**
     * True for any ARM architecture number of 6 or more, so a v7 or v8 device also passes.
     */
    public boolean isARMv6() {
        return mFamily == ARM && mArch >= ARM_V6;
    }

    public boolean isARMv7() {
        return mFamily == ARM && mArch >= ARM_V7;
    }

    /**
     * Unlike the v6 and v7 checks, this one does not require mFamily to be ARM.
     */
    public boolean isARMv8() {
        return mArch >= ARM_V8;
    }

    public boolean isSupportNEON() {
        return (mFeatures & NEON) != 0;
    }

    public boolean isSupportVFPV3() {
        return (mFeatures & VFPV3) != 0;
    }

    public String getHardware() {
        return mHardware;
    }

    public String getBogoMIPS() {
        return mBogoMIPS;
    }

    public int getProcessorNumber() {
        return mProcessorNumber;
    }

    /**
     * Stored only for getInfomation; it has no effect on capture.
     */
    public void setCaptureResotion(int width, int height) {
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    /**
     * Example: short name ARMv7, 4 processors, features 639, no hardware line and a 1280x720
     * capture give ARMv7_4_639__1280_720.
     */
    public String getInfomation() {
        return notNullString(mProcessorShort) + "_" +
                mProcessorNumber + "_" +
                notNullString(mFeatures + "") + "_" +
                notNullString(mHardware) + "_" +
                mCaptureWidth + "_" +
                mCaptureHeight;
    }

    private String notNullString(String string) {
        return string == null ? "" : string;
    }
}
