/*
 * Static helpers around the legacy android.hardware.Camera API: sizing math that scales a camera
 * size to cover or fit a target box, opening the first openable camera with a given facing,
 * choosing a preview size, and packing a width and height into one int. The camera count and each
 * facing's supported size list are cached in static fields after the first query and never
 * refreshed. On a cache miss, the size lookup opens and releases a camera itself, so it returns
 * null while that camera cannot be opened, and a later call tries again.
 */
package com.lanvitor.rtc.internal.capture;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

public class CameraHelper {
    /**
     * Maps a facing constant to the size list read for it. Only getSupportCameraSize fills it, and
     * only when a camera of that facing could be opened.
     */
    private static HashMap<Integer, List<Camera.Size>> camearSizeTable = new HashMap<Integer, List<Camera.Size>>(2);
    /**
     * -1 means not yet queried; see getNumberOfCameras.
     */
    private static int numberOfCameras = -1;

    private static String[] mBatterQ_CPU_List = {
            "450",
            "626",
            "Kirin955",
            "APQ8064",
            "APQ8076",
            "APQ8084",
            "DELUXE",
            "Exynos7420",
            "EXYNOS5430",
            "EXYNOS5433",
            "Exynos7580",
            "FJDEV",
            "hi6210",
            "hi6250",
            "Kirin920",
            "Kirin925",
            "Kirin930",
            "Kirin935",
            "Kirin950",
            "m7",
            "MSM8216",
            "MSM8239",
            "MSM8626",
            "MSM8917",
            "MSM8920",
            "MSM8929",
            "MSM8937",
            "MSM8939",
            "MSM8940",
            "MSM8952",
            "MSM8953",
            "MSM8974",
            "MSM8976",
            "MSM8992",
            "MSM8994",
            "MSM8996",
            "MSM8998",
            "MT6735",
            "MT6755",
            "MT6757",
            "MT6771",
            "MT6797",
            "mt6799",
            "P10",
            "quark",
            "SAMSUNGJF",
            "SDM450",
            "SDM845",
            "SMDK4x12",
            "UNIVERSAL3470",
            "UNIVERSAL5260",
            "UNIVERSAL5410",
            "universal5422"
    };

    private static String[] mBadQ_CPU_List = {
            "APQ8016",
            "APQ8026",
            "APQ8064",
            "java",
            "Lab126",
            "MSM8226",
            "MSM8610",
            "MSM8939",
            "MSM8209",
            "MSM8212",
            "MSM8226",
            "MSM8609",
            "MSM8909",
            "MSM8916",
            "MSM8926",
            "MSM8928",
            "MSM8939",
            "MSM8952",
            "MSM8956",
            "MSM8994",
            "MT6572",
            "MT6580",
            "MT6582",
            "MT6589",
            "MT6591",
            "MT6732",
            "MT6735",
            "MT6737",
            "MT6739",
            "MT6750",
            "MT6757",
            "MT6763",
            "MT8127",
            "MT8135",
            "MT8163",
            "MT8173",
            "MT8321",
            "MT8382",
            "MT8735",
            "MT8752",
            "OctaCore1.4GHz",
            "Odin",
            "P25",
            "PXA1908",
            "k3v2",
            "PXA1928",
            "RK3126",
            "sc7731",
            "sc7731g",
            "sc8830",
            "sc9830",
            "sc9832",
            "SDM630",
            "SDM636",
            "SonyMobilefusion3",
            "sun50iw1",
            "sun8i",
            "UNIVERSAL3475"
    };

    private static String[] mMediumQ_CPU_List = {
            "hi6620",
            "Kirin920",
            "M86",
            "MSM8228",
            "MSM8628",
            "MSM8909",
            "MSM8917",
            "MSM8939",
            "MT6582",
            "MT6592",
            "MT6595",
            "MT6735",
            "MT6737",
            "MT6738",
            "MT6739",
            "MT6750",
            "MT6752",
            "MT6753",
            "MT6755",
            "MT6757",
            "MT6762",
            "MT6763",
            "MT6765",
            "MT6795",
            "MT6795",
            "MT6797",
            "MT8176",
            "MT8392",
            "MT8735",
            "MT8783",
            "MTK6757",
            "placeholder",
            "RK30board",
            "SamsungEXYNOS5420",
            "sc9850",
            "SDM450",
            "SDM630",
            "SDM636"
    };

    /**
     * Scales the camera size, keeping its aspect ratio, so that it covers the whole dst box: the
     * side that is relatively smaller against the box is matched exactly and the other side
     * overflows. Example: 1280x720 into 720x720 gives 1280/720=1.78, which is not below
     * 720/720=1.0, so the else branch yields width 720*1.78=1280 and height 720. Results are
     * truncated to int.
     */
    public static Point getCenterCropSize(int dstW, int dstH, Camera.Size size) {
        int w = size.width;
        int h = size.height;
        float srcRatio = (float) w / h;
        int width = dstW;
        int height = dstH;
        if (w / (float) dstW < h / (float) dstH) {
            height = (int) (dstW / srcRatio);
            width = dstW;
        } else {
            width = (int) (dstH * srcRatio);
            height = dstH;
        }
        return new Point(width, height);
    }

    /**
     * Works like getCenterCropSize with the comparison flipped, so the result keeps the camera's
     * ratio and fits entirely inside dst. Example: 1280x720 into 720x720 takes the first branch
     * (1.78 > 1.0) and yields 720x405, with 720/1.78 truncated.
     */
    public static Point getCenterInsideSize(int dstW, int dstH, Camera.Size size) {
        int w = size.width;
        int h = size.height;
        float srcRatio = (float) w / h;
        int width = dstW;
        int height = dstH;
        if (w / (float) dstW > h / (float) dstH) {
            height = (int) (dstW / srcRatio);
            width = dstW;
        } else {
            width = (int) (dstH * srcRatio);
            height = dstH;
        }
        return new Point(width, height);
    }


    /**
     * 采用默认的后置摄像头
     *
     * @return 如果存在，返回一个Camera实例，如果没有后置摄像头，则返回null
     */
    public static Camera getDefaultBackFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * This function will go through all cameras available to the device and open the first
     * camera with the desired facing (front or back) that can be opened. If none is found or
     * none could be opened, it will return null.
     *
     * @param position    要使用的摄像机的方向(CAMERA_FACING_FRONT || CAMERA_FACING_BACK)
     * @return 如果存在，Camera实例，如果没有就获取不到，则为null
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static Camera getDefaultCamera(int position) {
        // Uses the cached count, so the number of cameras is read from the system only once per
        // process.
        int mNumberOfCameras = getNumberOfCameras();

        // Find a camera with the requested facing
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == position) {
                // A failure to open, such as the camera being held elsewhere, is logged, and the
                // loop moves on to the next camera with the same facing instead of giving up.
                try {
                    return Camera.open(i);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 采用默认的摄像头
     *
     * @return Camera实例的第一个摄像头
     */
    public static Camera getDefaultCameraInstance() {
        // Camera.open() without an id opens the first back-facing camera and returns null when
        // there is none. Unlike getDefaultCamera, a failure to open is thrown to the caller.
        return Camera.open();
    }

    /**
     * 采用默认的前置摄像头
     *
     * @return 如果存在，摄像机的实例， 如果没有，则为null
     */
    public static Camera getDefaultFrontFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * 获取设备上可用摄像机的总数
     *
     * @return 设备上的摄像机总数
     */
    public static int getNumberOfCameras() {
        // Cached on the first call; the -1 sentinel cannot collide with a real count, which is
        // never negative.
        if (numberOfCameras == -1) {
            numberOfCameras = Camera.getNumberOfCameras();
        }

        return numberOfCameras;
    }

    /**
     * 得到最佳的显示尺寸
     *
     * @param sizes
     * @param targetWidth  宽
     * @param targetHeight 高
     * @return Size
     */
    private static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int targetWidth, int targetHeight) {
        // Only sizes with 300000 to 800000 pixels are candidates. The ratio difference is scaled
        // by 10000 and truncated, so ratios closer than 0.0001 count as equal. Example, target
        // 1280x720 (1.7778): 640x480 scores 4444, 960x540 scores 0 and is chosen, and 1280x720 is
        // skipped at 921600 pixels.
        float targetRatio = (float) targetWidth / targetHeight;
        int[] pixelCountRange = new int[] { 300000, 800000 };
        int ratioDiff = 100000000;
        int pixelCount = 0;

        // Fallback when no size is in range; an empty list throws here.
        Camera.Size optimal = sizes.get(0);
        // Within the pixel count range, pick the size whose ratio is closest to the target, preferring more pixels on ties
        for (Camera.Size size : sizes) {
            int curPixelCount = size.width * size.height;
            if (pixelCountRange[0] <= curPixelCount && curPixelCount <= pixelCountRange[1]) {
                int curRatioDiff = (int) (Math.abs(size.width / (float) size.height - targetRatio) * 10000);
                if (curRatioDiff < ratioDiff) {
                    ratioDiff = curRatioDiff;
                    pixelCount = curPixelCount;
                    optimal = size;
                } else if (curRatioDiff == ratioDiff && curPixelCount > pixelCount) {
                    pixelCount = curPixelCount;
                    optimal = size;
                }
            }
        }

        return optimal;
    }

    /**
     * 获取摄像头所支持的尺寸列表
     *
     * @param facing 摄像头的方向(CAMERA_FACING_FRONT || CAMERA_FACING_BACK)
     * @return 尺寸列表
     */
    public static List<Camera.Size> getSupportCameraSize(int facing) {
        // Keyed by the facing value itself, so front and back lists are cached separately.
        List<Camera.Size> mSize = camearSizeTable.get(facing);
        if (null == mSize) {
            Camera camera = getDefaultCamera(facing);
            if (null != camera) {
                try {
                    // getSupportedVideoSizes returns null when the device has no separate video
                    // sizes, hence the fallback to preview sizes.
                    mSize = camera.getParameters().getSupportedVideoSizes();
                    if (mSize == null) {
                        mSize = camera.getParameters().getSupportedPreviewSizes();
                    }
                    // Only reached after a successful read, so a failed lookup leaves no entry and
                    // the next call opens the camera again.
                    camearSizeTable.put(facing, mSize);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Released whether or not reading the parameters threw, so the probe does not leave
            // the camera held.
            if (null != camera) {
                camera.release();
            }
        }
        return mSize;
    }

    /**
     * 设置最合适的预览尺寸
     *
     * @param parameters
     * @param width       要设置的宽
     * @param height      要设置的高
     * @param isPortrait  是否shi竖屏
     * @return Size    最适合的尺寸
     */
    public static Camera.Size setupPreviewParams(Camera.Parameters parameters, int width, int height, boolean isPortrait) {
        // CameraPreviewHelper makes the choice; this method only writes it into parameters, which
        // take effect once they are passed to Camera.setParameters.
        Camera.Size optimalSize = CameraPreviewHelper.getRealOptimalPreviewSize(parameters, width, height, isPortrait);
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);

        return optimalSize;
    }

    /**
     * 将Camera的宽，高转换为int
     *
     * @param cameraWidth
     * @param cameraHeight
     * @return int
     */
    public static int cameraSizeToInt(int cameraWidth, int cameraHeight) {
        // Width goes in the low 16 bits and height in the high 16, so width must stay within
        // 0..65535 and height within 0..32767 to round-trip. Example: 1280x720 packs to 720<<16 |
        // 1280 = 47187200.
        int temp = 0;
        temp = temp | cameraWidth;
        temp = temp | (cameraHeight << 16);
        return temp;
    }

    /**
     * 从整形中得到Camera高
     *
     * @param value 整型
     * @return Camera高
     */
    public static int intToCameraHeight(int value) {
        // Arithmetic shift: 47187200 >> 16 gives 720.
        return value >> 16;
    }

    /**
     * 从整形中得到Camera宽
     *
     * @param value 整型
     * @return Camera宽
     */
    public static int intToCameraWidth(int value) {
        // Masks the low 16 bits: 47187200 & 0xffff gives 1280.
        return value & 0xffff;
    }
}
