/*
 * Adds to the public display-view settings the objects the engine attaches to a view: its surface
 * view (also returned by the overridden getter), a Context and the renderer that draws into it.
 * These are plain holders, and nothing here creates or frees them.
 */
package com.lanvitor.rtc.internal.render;

import android.content.Context;

import com.lanvitor.rtc.render.LVDisplayView;

/** The engine's record of one added display view: its settings, surface, context and renderer. */
public class LVDisplayViewInfo extends LVDisplayView {
    private Context displayContext;
    private LVVideoRenderer displayRender;
    private LVDisplaySurfaceView displaySurfaceView;

    public void setDisplaySurfaceView(LVDisplaySurfaceView view) { displaySurfaceView = view; }
    @Override public LVDisplaySurfaceView getDisplaySurfaceView() { return displaySurfaceView; }
    public void setDisplayContext(Context context) { displayContext = context; }
    public Context getDisplayContext() { return displayContext; }
    public void setDisplayRender(LVVideoRenderer renderer) { displayRender = renderer; }
    public LVVideoRenderer getDisplayRender() { return displayRender; }
}
