/*
 * Adds the output size and an input Surface to the processor contract.
 */
package com.lanvitor.rtc.internal.base;

import android.view.Surface;

public interface SurfaceProcessor extends Processor {

    int getHeight();

    Surface getSurface();

    int getWidth();

    void onSurfaceFailed();

    void onSurfaceUpdated(long presentationTimeMs);

    void setResolution(int width, int height);
}
