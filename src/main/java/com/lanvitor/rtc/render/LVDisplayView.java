/*
 * Collects one video view's settings through chained setters, each of which returns the instance;
 * the matching getters are read elsewhere. surfaceView has no setter in this class, so
 * getDisplaySurfaceView returns null until code in this package assigns the field.
 */
package com.lanvitor.rtc.render;

import android.view.ViewGroup;

import com.lanvitor.rtc.internal.render.LVDisplaySurfaceView;

/** Where and how one user's video is shown: built by the app and handed to LVRTCEngine.addDisplayView. */
public class LVDisplayView {
    String uid;
    /**
     * All flags start as false and uid as null until their setters are called.
     */
    boolean localPreview, circle, zOrderMediaOverlay, flippedHorizontally;
    ViewGroup layoutContainer;
    LVDisplaySurfaceView surfaceView;

    /**
     * Returning this lets an app build the view in one expression, for example new
     * LVDisplayView().setUid(id).isLocalPreviewView(true).
     */
    public LVDisplayView setUid(String uid) { this.uid = uid; return this; }
    public LVDisplayView isLocalPreviewView(boolean local) { localPreview = local; return this; }
    public LVDisplayView drawCircle(boolean circle) { this.circle = circle; return this; }
    public LVDisplayView setLayoutContainer(ViewGroup container) { layoutContainer = container; return this; }
    public LVDisplayView isZOrderMediaOverlay(boolean overlay) { zOrderMediaOverlay = overlay; return this; }
    public LVDisplayView isFlippedHorizontally(boolean flipped) { flippedHorizontally = flipped; return this; }

    public String getUid() { return uid; }
    public boolean isLocalPreviewView() { return localPreview; }
    public boolean isCircleDraw() { return circle; }
    public ViewGroup getLayoutContainer() { return layoutContainer; }
    public boolean isZOrderMediaOverlay() { return zOrderMediaOverlay; }
    public boolean isFlippedHorizontally() { return flippedHorizontally; }
    public LVDisplaySurfaceView getDisplaySurfaceView() { return surfaceView; }
}
