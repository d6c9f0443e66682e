/*
 * A SurfaceView that drawCircle switches between the default background outline and a centred
 * circle, clipping the view only in the circle case.
 */
package com.lanvitor.rtc.internal.render;

import android.content.Context;
import android.graphics.Outline;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;

/** The SurfaceView a renderer draws into; optionally clipped to a circle. */
public class LVDisplaySurfaceView extends SurfaceView {
    public LVDisplaySurfaceView(Context context) {
        super(context);
    }

    public void drawCircle(boolean circle) {
        setOutlineProvider(!circle ? ViewOutlineProvider.BACKGROUND : new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The diameter is the shorter side: for a 400x300 view, d=300 and the oval bounds
                // are (50,0)-(350,300).
                int d = Math.min(view.getWidth(), view.getHeight());
                outline.setOval((view.getWidth() - d) / 2, (view.getHeight() - d) / 2,
                        (view.getWidth() + d) / 2, (view.getHeight() + d) / 2);
            }
        });
        // The outline alone does not crop drawing, so clipping is enabled only for the circle.
        setClipToOutline(circle);
    }
}
