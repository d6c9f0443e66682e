package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;

public class RendererCommon {
    /** Column-major 4x4 GL texture matrix to the 3x3 android.graphics.Matrix it stands for (z dropped). */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] m) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] {m[0], m[4], m[12], m[1], m[5], m[13], m[3], m[7], m[15]});
        return matrix;
    }
}
