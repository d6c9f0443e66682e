/*
 * Chooses a camera preview size from the sizes a device supports, mainly for the legacy Camera
 * API, with a separate array-based helper for Camera2 sizes. Callers enter through the public
 * getRealOptimalPreviewSize, which returns an exact match for a nonzero request or else hands off
 * to the private overload. That overload sends requests above 10000 pixels straight to the
 * nearest-larger search. Smaller or zero requests instead place the device in a quality tier,
 * first by its CPU hardware string and then by Build.MODEL, and getOptimal maps that tier to a
 * supported size. Two static flags record which kind of table set the tier in the latest
 * classification.
 */
package com.lanvitor.rtc.internal.capture;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import java.util.List;

/**
 * All members are static, so every call shares the same tables and flags and no instance is
 * needed.
 */
public class CameraPreviewHelper {

    public static String TAG = "CameraPreviewHelper";
    /**
     * CPU hardware strings that put a device in the HIGH tier (1280×720). They are compared to the
     * reported hardware string ignoring case. This table is checked before the medium and low CPU
     * tables, so a string listed here wins over any other CPU table.
     */
    private static String mHighQ_CPU_List[] = {
            "APQ8084 ES1.1",
            "DELUXE",
            "FJDEV",
            "mocha",
            "hi6210sft",
            "Hisilicon Kirin 920",
            "Hisilicon Kirin 925",
            "Hisilicon Kirin 930",
            "Hisilicon Kirin 935",
            "Hisilicon Kirin 950",
            "Hisilicon Kirin 955",
            "Kirin925",
            "m7",
            "MSM8917",
            "MSM8920",
            "MSM8937",
            "MSM8940",
            "MSM8952",
            "MSM8953",
            "MSM8974AC ES1.1",
            "MSM8992",
            "MSM8996",
            "MSM8998 2.1 (0)",
            "MSM8998 2.1 (4)",
            "MT6735M",
            "MT6755BM",
            "MT6755M",
            "MT6771V/C",
            "MT6797T",
            "MT6797X",
            "mt6799",
            "MTK Helio P10",
            "QCT APQ8064 MTP",
            "Qualcomm APQ8084",
            "Qualcomm MSM 8939 HUAWEI ALE",
            "Qualcomm MSM 8939 HUAWEI H710VL",
            "Qualcomm MSM 8939 HUAWEI H715BL",
            "Qualcomm MSM 8939 HUAWEI KII-L05",
            "Qualcomm MSM 8939 HUAWEI KIW-L22",
            "Qualcomm MSM 8939 HUAWEI KIW-L24",
            "Qualcomm MSM 8939 HUAWEI RIO-L01",
            "Qualcomm MSM 8974 (Flattened Device Tree)",
            "Qualcomm MSM 8974 HAMMERHEAD (Flattened Device Tree)",
            "Qualcomm MSM8940",
            "Qualcomm MSM8974",
            "Qualcomm MSM8974",
            "Qualcomm MSM8974PRO-AA",
            "Qualcomm MSM8974PRO-AC",
            "Qualcomm Technologies, Inc APQ8076",
            "Qualcomm Technologies, Inc MSM8216",
            "Qualcomm Technologies, Inc MSM8239",
            "Qualcomm Technologies, Inc MSM8929",
            "Qualcomm Technologies, Inc MSM8937",
            "Qualcomm Technologies, Inc MSM8940",
            "Qualcomm Technologies, Inc MSM8952",
            "Qualcomm Technologies, Inc MSM8953",
            "Qualcomm Technologies, Inc MSM8953MSM8953",
            "Qualcomm Technologies, Inc MSM8976",
            "Qualcomm Technologies, Inc MSM8996",
            "Qualcomm Technologies, Inc MSM8996pro",
            "Qualcomm Technologies, Inc MSM8998",
            "Qualcomm Technologies, Inc SDM450",
            "Qualcomm Technologies, Inc SDM845",
            "Samsung EXYNOS5433",
            "SAMSUNG Exynos7420",
            "SAMSUNG Exynos7580",
            "SAMSUNG JF",
            "SMDK4x12",
            "UNIVERSAL3470",
            "UNIVERSAL5260",
            "UNIVERSAL5410",
            "universal5422",
            "hi6250",
            "MSM8626 CS",
            "MSM8939",
            "MSM8994",
            "MT6755V/CM",
            "MT6755V/W",
            "MT6757WD",
            "MT6771V/W",
            "MT6797",
            "Qualcomm MSM 8939 HUAWEI KIW-L21",
            "Qualcomm MSM 8939 HUAWEI TEXAS-A1",
            "Qualcomm MSM8974PRO-AB",
            "Qualcomm Technologies, Inc 450",
            "Qualcomm Technologies, Inc 626",
            "Qualcomm Technologies, Inc MSM8920",
            "Qualcomm Technologies, Inc MSM8976SG",
            "Qualcomm Technologies, Inc MSM8992",
            "Qualcomm Technologies, Inc. MSM8952 QRD SKUM",
            "Qualcomm Technologies, Inc. MSM8994v2.1 MTP",
            "quark",
            "Samsung EXYNOS5430",
            "Samsung JADE LTE CHN board based on MT6757V/CD",
            "Samsung JADE LTE CHN rev03 board based on MT6757",
            "Samsung JADE LTE SEA rev03Y/Z/W board based on MT6757",
            "UNKNOWN",
            "unknownH",
    };

    /**
     * CPU hardware strings for the LOW tier (640×480). This table is consulted last among the CPU
     * tables, only when neither the high nor the medium table matched.
     */
    private static String mLowQ_CPU_List[] = {
            "Amazon/Lab126 URSA Board (Flattened Device Tree)",
            "java",
            "MSM8212 CS",
            "MSM8226 CS",
            "MSM8916",
            "MSM8916 ES1.0",
            "MT6572",
            "MT6580",
            "MT6580M",
            "MT6589",
            "MT6591",
            "MT6732",
            "MT6735P",
            "MT6737T",
            "MT6739CW",
            "MT6750T",
            "MT6763V/CT",
            "MT8127",
            "MT8135",
            "MT8163",
            "k3v2oem1",
            "MT8173",
            "MT8321",
            "MT8382",
            "MT8735A",
            "MT8735M",
            "MT8735P",
            "MT8752",
            "MTK Helio P25",
            "Odin",
            "PANTECH APQ8064 EF51L",
            "PANTECH APQ8064 EF52L",
            "PANTECH APQ8064 EF52S",
            "PXA1928",
            "QCT APQ8064 MAKO",
            "Qualcomm",
            "Qualcomm APQ8026",
            "Qualcomm MSM 8226 (Flattened Device Tree)",
            "Qualcomm MSM 8610 (Flattened Device Tree)",
            "Qualcomm MSM 8939 HUAWEI ATH-UL01",
            "Qualcomm MSM8926",
            "Qualcomm Technologies, Inc APQ8016",
            "Qualcomm Technologies, Inc MSM8209",
            "Qualcomm Technologies, Inc MSM8609",
            "Qualcomm Technologies, Inc MSM8909",
            "Qualcomm Technologies, Inc MSM8916",
            "Qualcomm Technologies, Inc MSM8939",
            "Qualcomm Technologies, Inc MSM8952MSM8952",
            "Qualcomm Technologies, Inc MSM8956",
            "Qualcomm Technologies, Inc MSM8994",
            "Qualcomm Technologies, Inc Octa Core 1.4GHz",
            "Qualcomm Technologies, Inc SDM636",
            "Rockchip RK3126",
            "Samsung GrandPrimePlus LTE CIS rev04 board based on MT6737T",
            "Samsung GrandPrimePlus LTE LTN DTV rev04 board based on MT6737T",
            "Samsung J7 Max LTE SWA rev02a board based on MT6757",
            "sc7731g",
            "sc8830",
            "Sony Mobile fusion3",
            "sun50iw1",
            "sun8i",
            "UNIVERSAL3475",
            "Mediatek MT6582",
            "MSM8926",
            "MT6580WP",
            "MT6750V/C",
            "MT6757CH",
            "MT6757V",
            "MT6757W",
            "MT6757WH",
            "MT8321M",
            "PXA1908",
            "Qualcomm MSM8212",
            "Qualcomm MSM8226",
            "Qualcomm MSM8928",
            "Qualcomm Technologies, Inc MSM8916MSM8916",
            "Qualcomm Technologies, Inc SDM630",
            "Qualcomm Technologies, Inc SDM660",
            "Qualcomm Technologies, Inc SDM660 AIE",
            "sc7731",
            "sc7731c",
            "sc9830",
            "sc9832",
            "sc9832a",
    };

    /**
     * CPU hardware strings for the MEDIUM tier (960×720). This table is consulted only when no
     * high-tier CPU entry matched.
     */
    private static String mMediumQ_CPU_List[] = {
            "hi6620oem",
            "Kirin920",
            "M86",
            "MT6582",
            "MT6592",
            "MT6735",
            "MT6737",
            "MT6737M",
            "MT6738",
            "MT6739WW",
            "MT6750",
            "MT6750V/W",
            "MT6753",
            "MT6755V/WM",
            "MT6755V/WT",
            "MT6762",
            "MT6762V/CB",
            "MT6763V/V",
            "MT6765",
            "MT6795M",
            "MT6795MM",
            "MT8176",
            "MT8392",
            "MT8735",
            "MT8783",
            "MTK6757",
            "Qualcomm MSM 8939 HUAWEI KIW-CL00",
            "Qualcomm MSM 8939 HUAWEI RIO-L02",
            "Qualcomm MSM 8939 HUAWEI RIO-L03",
            "Qualcomm MSM8228",
            "Qualcomm MSM8628",
            "Qualcomm Technologies, Inc MSM8909MSM8909",
            "Qualcomm Technologies, Inc MSM8917",
            "Qualcomm Technologies, Inc MSM8917MSM8917",
            "RK30board",
            "Samsung EXYNOS5420",
            "sc9850",
            "sc9850k",
            "SDM450",
            "SDM630 1.0 (0)",
            "SDM630 1.0 (2)",
            "SDM630 1.0 (6)",
            "SDM636 1.0 (1)",
            "MT6592T",
            "MT6595",
            "MT6737H",
            "MT6739WA",
            "MT6750V/DN",
            "MT6750V/WT",
            "MT6752",
            "MT6752M",
            "MT6753T",
            "MT6755",
            "MT6755V/B",
            "MT6755V/BM",
            "MT6755V/C",
            "MT6757",
            "MT6757CD",
            "MT6795",
            "MT6795T",
            "MT6797M",
            "MT8735B",
            "placeholder",
            "Samsung GrandPrimePlus LTE LTN OPEN rev04 board based on MT6737T",

    };

    /**
     * Build.MODEL values for the HIGH tier. The model tables are reached only when no CPU table
     * matched; this one is tried first, then the medium table, then the low one.
     */
    private static String mBetterQ_MODEL_List[] = {
            "2PS64",
            "ATU-L11",
            "ATU-L21",
            "ATU-L22",
            "ATU-L31",
            "AUM-AL20",
            "AUM-L29",
            "AUM-L41",
            "HTC 10",
            "HTC 2PS6200",
            "HTC U Ultra",
            "HTC_M10h",
            "HTC_U-1u",
            "HTC6545LVW",
            "HTV32",
            "LDN-L01",
            "LDN-L21",
            "LDN-LX2",
            "LG-F500L",
            "LG-F700L",
            "LG-F700S",
            "LG-H810",
            "LG-H811",
            "LG-H812",
            "LG-H815",
            "LG-H818",
            "LG-H820",
            "LG-H830",
            "LG-H831",
            "LG-H850",
            "LG-H900",
            "LG-H901",
            "LG-H960",
            "LGLS991",
            "LGLS992",
            "LGUS991",
            "LGUS992",
            "LND-AL30",
            "LND-L29",
            "Pixel",
            "Pixel XL",
            "Robin",
            "SC-04J",
            "SM-A520F",
            "SM-A520K",
            "SM-A520L",
            "SM-A520S",
            "SM-A520W",
            "SM-A530F",
            "SM-A530W",
            "SM-A600F",
            "SM-A600FN",
            "SM-A600G",
            "SM-A720F",
            "SM-A730F",
            "SM-G930F",
            "SM-G930K",
            "SM-G930S",
            "SM-G930W8",
            "SM-G935F",
            "SM-G935K",
            "SM-G935L",
            "SM-G935S",
            "SM-G935W8",
            "SM-G950F",
            "SM-G950N",
            "SM-G955F",
            "SM-G955N",
            "SM-G960F",
            "SM-G965F",
            "SM-G965N",
            "SM-J737P",
            "SM-J737V",
            "SM-N935F",
            "SM-N950F",
            "SM-N950N",
            "VS986",
            "VS987",
            "VS990"
    };

    /**
     * Build.MODEL values for the LOW tier, checked last, after both other model tables missed.
     */
    private static String mLowQ_MODEL_List[] = {
            "501SO",
            "ASUS_Z00UD",
            "E6553",
            "E6603",
            "E6683",
            "E6883",
            "MI 5C",
            "SO-01H",
            "SO-02H",
            "SO-03H",
            "SOV31",
            "SOV32",
            "Z2131",
            "ZUK Z2121",
            "ZUK Z2132",
            "HUAWEI P6-T00"
    };

    /**
     * Build.MODEL values for the MEDIUM tier, checked only if the high-tier model table missed.
     */
    private static String mMediumQ_MODEL_List[] = {
            "ZATEC-Z-7",
            "0PJA2",
            "502SO",
            "506SH",
            "608HW",
            "ALP-AL00",
            "ALP-L09",
            "ALP-L29",
            "ANE-AL00",
            "ANE-LX1",
            "ANE-LX2",
            "ANE-LX2J",
            "ANE-LX3",
            "BAC-AL00",
            "BAC-L03",
            "BAC-L21",
            "BAC-L23",
            "BAC-TL00",
            "BBA100-1",
            "BBA100-2",
            "BKL-AL00",
            "BKL-AL20",
            "BKL-L09",
            "BLA-A09",
            "BLA-L09",
            "BLA-L29",
            "BLL-L21",
            "BLL-L22",
            "BLL-L23",
            "BLN-AL10",
            "BLN-AL40",
            "BLN-L21",
            "BLN-L22",
            "BLN-L24",
            "BND-AL10",
            "BND-L21",
            "BND-L24",
            "BND-L34",
            "BTV-DL09",
            "CLT-L04",
            "CLT-L09",
            "CLT-L29",
            "COL-AL10",
            "COL-L29",
            "DUK-AL20",
            "DUK-L09",
            "EML-L09",
            "EML-L29",
            "EVA-AL10",
            "EVA-L09",
            "EVA-L19",
            "F-02H",
            "F-04G",
            "F8132",
            "FIG-LA1",
            "FIG-LX1",
            "FIG-LX3",
            "FLA-LX1",
            "FLA-LX2",
            "FRD-AL00",
            "FRD-AL10",
            "FRD-L02",
            "FRD-L04",
            "FRD-L09",
            "FRD-L14",
            "FRD-L19",
            "GM 8",
            "GM 8 d",
            "HTC One M9",
            "HTC6535LVW",
            "HTV31",
            "HUAWEI NMO-L22",
            "HUAWEI NMO-L31",
            "HUAWEI NXT-AL10",
            "HUAWEI NXT-L09",
            "HUAWEI NXT-L29",
            "HUAWEI NXT-TL00",
            "HUAWEI VNS-L21",
            "HUAWEI VNS-L22",
            "HUAWEI VNS-L23",
            "HUAWEI VNS-L31",
            "HUAWEI VNS-L53",
            "HWV31",
            "KNT-AL10",
            "LLD-AL10",
            "LLD-L21",
            "LLD-L31",
            "LON-L29",
            "MHA-L09",
            "MHA-L29",
            "NEM-L21",
            "NEM-L22",
            "NEM-L51",
            "PIC-LX9",
            "PIC-TL00",
            "PRA-AL00",
            "PRA-AL00X",
            "PRA-LA1",
            "PRA-LX1",
            "PRA-LX2",
            "PRA-LX3",
            "PRA-TL10",
            "Redmi 3",
            "RNE-L01",
            "RNE-L02",
            "RNE-L03",
            "RNE-L21",
            "RNE-L22",
            "RNE-L23",
            "SAMSUNG-SM-J326AZ",
            "SAMSUNG-SM-J327A",
            "SAMSUNG-SM-J327AZ",
            "SAMSUNG-SM-J727A",
            "SAMSUNG-SM-J727AZ",
            "SHV34",
            "SM-A320F",
            "SM-A320FL",
            "SM-A320Y",
            "SM-G390F",
            "SM-G390W",
            "SM-G390Y",
            "SM-G570F",
            "SM-G570M",
            "SM-G570Y",
            "SM-G600F",
            "SM-G610F",
            "SM-G610L",
            "SM-G610M",
            "SM-G610Y",
            "SM-G611F",
            "SM-G611FF",
            "SM-G611MT",
            "SM-G930L",
            "SM-G960N",
            "SM-J327F",
            "SM-J327T",
            "SM-J327T1",
            "SM-J327U",
            "SM-J327W",
            "SM-J330F",
            "SM-J330FN",
            "SM-J330G",
            "SM-J337A",
            "SM-J337P",
            "SM-J337V",
            "SM-J400F",
            "SM-J400M",
            "SM-J530F",
            "SM-J530FM",
            "SM-J530G",
            "SM-J530GM",
            "SM-J530K",
            "SM-J530S",
            "SM-J530Y",
            "SM-J530YM",
            "SM-J600F",
            "SM-J600FN",
            "SM-J600G",
            "SM-J701F",
            "SM-J701M",
            "SM-J701MT",
            "SM-J710F",
            "SM-J710FQ",
            "SM-J710GN",
            "SM-J710K",
            "SM-J710MN",
            "SM-J720F",
            "SM-J727S",
            "SM-J727T",
            "SM-J727T1",
            "SM-J727U",
            "SM-J730F",
            "SM-J730FM",
            "SM-J730G",
            "SM-J730GM",
            "SM-J730K",
            "SM-N930F",
            "SM-P585M",
            "SM-P585Y",
            "SM-S337TL",
            "SM-S737TL",
            "SM-T580",
            "SM-T585",
            "SO-04H",
            "SOV33",
            "STF-AL10",
            "STF-L09",
            "SW001SH",
            "VIE-AL10",
            "VIE-L09",
            "VIE-L29",
            "VKY-AL00",
            "VKY-L09",
            "VKY-L29",
            "VTR-AL00",
            "VTR-L09",
            "VTR-L29",
            "WAS-L03T",
            "WAS-LX1",
            "WAS-LX1A",
            "WAS-LX2",
            "WAS-LX2J",
            "WAS-LX3",
            "WAS-TL10",
    };


    /**
     * Set when a CPU table decided the tier in the latest classification. Both flags are cleared
     * at the start of each private getRealOptimalPreviewSize call, so they stay false when a large
     * request skips classification.
     */
    private static boolean isCludeCPU = false;
    /**
     * Set when a Build.MODEL table decided the tier. That can only happen after every CPU table
     * missed, so at most one of the two flags is true after a call.
     */
    private static boolean isCludeMODEL = false;

    /**
     * Maps a quality tier to a supported size. For a real tier it scans for an entry with exactly
     * the tier's width and height; for NULL it takes the first supported size. Example: MEDIUM
     * with sizes [1280×720, 960×720] returns 960×720 from the scan.
     */
    private static Camera.Size getOptimal(CameraPreviewQuality cameraPreviewQuality, List<Camera.Size> cameraSizeList) {
        Camera.Size saveSize = null;
        if (cameraPreviewQuality != CameraPreviewQuality.NULL) {
            for (int i = 0; i < cameraSizeList.size(); i++) {
                // The null check lets a list that holds null entries be scanned without failing,
                // and the first exact match ends the scan.
                if (cameraSizeList.get(i) != null && cameraPreviewQuality.w == cameraSizeList.get(i).width && cameraPreviewQuality.h == cameraSizeList.get(i).height) {
                    saveSize = cameraSizeList.get(i);
                    Log.d(TAG, "getOptimal: for:  " + saveSize.width + "   " + saveSize.height);
                    break;
                }
            }
            // With no exact tier size, the nearest-larger search runs with the tier's dimensions;
            // it also accepts the rotated form, such as 720×960 for MEDIUM.
            if (saveSize == null) {
                saveSize = getOptimalHigherCameraSize(cameraSizeList, cameraPreviewQuality.w, cameraPreviewQuality.h);
            }
        } else {
            // A zero request makes getOptimalHigherCameraSize return the first supported size, or
            // null for an empty list.
            saveSize = getOptimalHigherCameraSize(cameraSizeList, 0, 0);
        }

        // Retries with a zero request, which yields the first supported size whenever the list has
        // one.
        if (saveSize == null) {
            saveSize = getOptimalHigherCameraSize(cameraSizeList, 0, 0);
        }
        Log.d(TAG, "getOptimal:  real  size:  " + saveSize.width + "  " + saveSize.height);
        return saveSize;
    }

    /**
     * Camera2 counterpart of getOptimalHigherCameraSize, working on a Size array. It tries an
     * exact w×h match, then the rotated h×w, then the supported size with the smallest height
     * whose width and height both reach the request, and finally the first entry. Example: a
     * request of 800×600 against [1920×1080, 1280×720, 640×480] returns 1280×720, the lower of the
     * two sizes that are large enough.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Size getOptimalCamera2Size(Size[] cameraSizeList, int w, int h) {
        // A null or empty array yields null, which is the only way this method returns null.
        if (cameraSizeList == null || cameraSizeList.length == 0)
            return null;

        // A zero dimension means no preference, so the first listed size is returned without any
        // search.
        if (w == 0 || h == 0) {
            return cameraSizeList[0];
        }
        Size saveSize = null;
        // An exact match overwrites any earlier rotated match, while a rotated h×w entry is taken
        // only if nothing has been chosen yet. The exact size therefore wins wherever it appears
        // in the array.
        for (Size mPreviewSize : cameraSizeList) {
            if (mPreviewSize.getWidth() == w && mPreviewSize.getHeight() == h) {
                saveSize = mPreviewSize;
                continue;
            } else if (saveSize == null && mPreviewSize.getWidth() == h && mPreviewSize.getHeight() == w) {
                saveSize = mPreviewSize;
            }
        }

        // Neither orientation matched. Among sizes at least as large in both dimensions, the one
        // with the smallest height is kept; on equal heights the earlier entry stays because the
        // comparison is strict.
        if (saveSize == null) {
            for (Size mPreviewSize : cameraSizeList) {
                if (mPreviewSize.getWidth() >= w && mPreviewSize.getHeight() >= h) {
                    if (saveSize == null || saveSize.getHeight() > mPreviewSize.getHeight()) {
                        saveSize = mPreviewSize;
                    }
                }
            }
        }

        // Nothing was large enough, for example a 4000×3000 request on a device whose largest size
        // is 1920×1080, so the first entry is returned.
        if (saveSize == null) {
            saveSize = cameraSizeList[0];
        }

        return saveSize;
    }


    /**
     * Legacy Camera.Size version of the same search, and the path that every non-exact request
     * ends on. It returns null for a null or empty list and the first entry when either requested
     * dimension is zero.
     */
    private static Camera.Size getOptimalHigherCameraSize(List<Camera.Size> cameraSizeList, int w, int h) {
        if (cameraSizeList == null || cameraSizeList.size() == 0) {
            return null;
        }

        if (w == 0 || h == 0) {
            return cameraSizeList.get(0);
        }

        Camera.Size saveSize = null;
        // Same ordering rule as the Camera2 helper: a later exact match replaces an earlier
        // rotated one. Example: a request of 720×1280 against [1280×720] returns 1280×720 through
        // the rotated branch.
        for (Camera.Size mPreviewSize : cameraSizeList) {
            if (w == mPreviewSize.width && h == mPreviewSize.height) {
                saveSize = mPreviewSize;
                continue;
            } else if (saveSize == null && mPreviewSize.width == h && mPreviewSize.height == w) {
                saveSize = mPreviewSize;
            }
        }

        if (saveSize == null) {
            for (Camera.Size mPreviewSize : cameraSizeList) {
                // Entries narrower than the request are skipped. Among the rest, the one with the
                // smallest height that still reaches h is kept, and the first one wins a tie.
                // Example: a request of 1000×700 against [1920×1080, 1280×720, 960×720] skips
                // 960×720 and returns 1280×720.
                if (w > mPreviewSize.width)
                    continue;
                if (mPreviewSize.height >= h) {
                    if (saveSize == null || saveSize.height > mPreviewSize.height) {
                        saveSize = mPreviewSize;
                    }
                }
            }
        }

        // No size covers the request in both dimensions, so the first supported size is returned.
        if (saveSize == null) {
            saveSize = cameraSizeList.get(0);
        }

        return saveSize;
    }


    /**
     * Public entry point. With nonzero sizes and forceOptimal false, a supported size exactly
     * equal to the request is returned at once; otherwise the private overload chooses. Example: a
     * 1280×720 request on a device listing 1280×720 returns it here, while a 1000×700 request
     * falls through to the nearest-larger search.
     */
    public static Camera.Size getRealOptimalPreviewSize(Camera.Parameters parameters, int sugWidth, int sugHeight, boolean forceOptimal) {
        Log.d(TAG, "getRealOptimalPreviewSize:  start:   sugWidth: " + sugWidth + "  sugHeight:  " + sugHeight);
        // A zero dimension or forceOptimal skips the exact scan. Zero dimensions then reach the
        // tier tables, because their product is 0.
        if (sugWidth == 0 || sugHeight == 0 || forceOptimal)
            return getRealOptimalPreviewSize(parameters, sugWidth, sugHeight);

        List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();

        Camera.Size savePreviewSize = null;
        //如果给出了分辨率  优先完全一致的分辨率 不管芯片机型
        for (int i = 0; i < cameraSizes.size(); i++) {
            // Only an exact width and height counts at this step; unlike the later searches, a
            // rotated size is not accepted here.
            if (cameraSizes.get(i) != null && sugWidth == cameraSizes.get(i).width && sugHeight == cameraSizes.get(i).height) {
                savePreviewSize = cameraSizes.get(i);
                break;
            }
        }

        // Returning here bypasses the CPU and model tables entirely.
        if (savePreviewSize != null)
            return savePreviewSize;

        return getRealOptimalPreviewSize(parameters, sugWidth, sugHeight);
    }


    /**
     * Chooses a size either from the request alone or from the device's tier. It resets both
     * flags, then either searches near the request or classifies the device and passes the tier to
     * getOptimal.
     */
    private static Camera.Size getRealOptimalPreviewSize(Camera.Parameters parameters, int sugWidth, int sugHeight) {
        // The flags are cleared first so that no value from an earlier call carries over, even
        // when the early return below skips classification.
        isCludeMODEL = false;
        isCludeCPU = false;

        Camera.Size savePreviewSize = null;
        List<Camera.Size> cameraSizeList = parameters.getSupportedPreviewSizes();
        //请求的分辨率较大时 直接按请求尺寸选择 不看芯片机型
        if (sugWidth * sugHeight > 10000) {
            // Requests above 10000 pixels are served from the supported list alone, without
            // checking CPU or model. Example: 640×480 is 307200 pixels and goes here, whereas
            // 100×100 is exactly 10000 and, like a 0×0 request, falls through to the tier tables.
            return getOptimalHigherCameraSize(cameraSizeList, sugWidth, sugHeight);
        }

        // NULL marks that no tier has been found yet. Each later table is consulted only while the
        // tier is still NULL, giving the order high CPU, medium CPU, low CPU, then high, medium
        // and low model.
        CameraPreviewQuality cameraPreviewQuality = CameraPreviewQuality.NULL;
        //先通过CPU判断
        String cpuHardWare = CpuInfo.getInstance().getHardware();
        // An empty or null hardware string skips all CPU tables and leaves the choice to
        // Build.MODEL.
        if (!TextUtils.isEmpty(cpuHardWare)) {
            for (String cpuHardWareItem : mHighQ_CPU_List) {
                if (cpuHardWareItem.equalsIgnoreCase(cpuHardWare)) {
                    cameraPreviewQuality = CameraPreviewQuality.HIGH;
                    isCludeCPU = true;
                }
            }
            if (cameraPreviewQuality == CameraPreviewQuality.NULL) {
                for (String cpuHardWareItem : mMediumQ_CPU_List) {
                    if (cpuHardWareItem.equalsIgnoreCase(cpuHardWare)) {
                        cameraPreviewQuality = CameraPreviewQuality.MEDIUM;
                        isCludeCPU = true;
                    }
                }
            }
            if (cameraPreviewQuality == CameraPreviewQuality.NULL) {
                for (String cpuHardWareItem : mLowQ_CPU_List) {
                    if (cpuHardWareItem.equalsIgnoreCase(cpuHardWare)) {
                        cameraPreviewQuality = CameraPreviewQuality.LOW;
                        isCludeCPU = true;
                    }
                }
            }
        }

        //根据MODEL再过滤一次
        if (cameraPreviewQuality == CameraPreviewQuality.NULL) {
            // Reached only when the CPU string is missing or appears in no CPU table.
            String model = Build.MODEL;
            Log.d(TAG, "getRealOptimalPreviewSize:  使用MODEL过滤  model:   " + model);
            // Each entry must equal the whole Build.MODEL string apart from letter case, so a
            // prefixed model name needs its own entry.
            for (String modelItem : mBetterQ_MODEL_List) {
                if (modelItem.equalsIgnoreCase(model)) {
                    cameraPreviewQuality = CameraPreviewQuality.HIGH;
                    isCludeMODEL = true;
                }
            }
            if (cameraPreviewQuality == CameraPreviewQuality.NULL) {
                for (String modelItem : mMediumQ_MODEL_List) {
                    if (modelItem.equalsIgnoreCase(model)) {
                        cameraPreviewQuality = CameraPreviewQuality.MEDIUM;
                        isCludeMODEL = true;
                    }
                }
            }
            if (cameraPreviewQuality == CameraPreviewQuality.NULL) {
                for (String modelItem : mLowQ_MODEL_List) {
                    if (modelItem.equalsIgnoreCase(model)) {
                        cameraPreviewQuality = CameraPreviewQuality.LOW;
                        isCludeMODEL = true;
                    }
                }
            }
        }

        // The enum's toString prints the tier's width and height, so NULL logs as zeros.
        Log.d(TAG, "getRealOptimalPreviewSize: cameraPreviewQuality:   " + cameraPreviewQuality);
        // If no table matched, the tier is still NULL and getOptimal returns the first supported
        // size.
        savePreviewSize = getOptimal(cameraPreviewQuality, cameraSizeList);

        return savePreviewSize;
    }


    /**
     * Quality tiers, each holding the preview width and height it asks for. getOptimal looks for
     * exactly these dimensions before falling back to the nearest larger size.
     */
    public enum CameraPreviewQuality {
        HIGH(1280, 720),
        MEDIUM(960, 720),
        LOW(640, 480),
        /**
         * NULL means the device matched no table. Its zero size makes the searches return the
         * first supported size.
         */
        NULL(0, 0);

        /**
         * getOptimal reads w and h directly rather than through the getters.
         */
        public int w = 0;
        public int h = 0;

        CameraPreviewQuality(int w, int h) {
            this.w = w;
            this.h = h;
        }

        public int getH() {
            return h;
        }

        public int getW() {
            return w;
        }

        /**
         * Returns the width and height separated by spaces, which is what the tier log line
         * prints.
         */
        @Override
        public String toString() {
            return w + "   " + h;
        }
    }
}
