package com.lanvitor.rtc.internal.capture.gles;

import android.opengl.Matrix;

/**
 * This class essentially represents a viewport-sized sprite that will be rendered with
 * a texture.
 */
public class FullFrameRect {
    /**
     * Four prefab rects are built once, so drawFrame picks a mirrored shape by reference and
     * allocates nothing per frame. Flipping is done by choosing a shape, not by changing a matrix.
     */
    private final Drawable2d mRectDrawable = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
    private final Drawable2d mRectDrawableHMirror = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE_H_MIRROR);
    private final Drawable2d mRectDrawableVMirror = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE_V_MIRROR);
    private final Drawable2d mRectDrawableHVMirror = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE_HV_MIRROR);
    private Texture2dProgram mProgram;
    private float[] mIdentMatrix;

    /**
     * Prepares the object.
     *
     * @param   program The program to use.  FullFrameRect takes ownership, and will release
     *          the program when no longer needed.
     */
    public FullFrameRect(Texture2dProgram program) {
        // This identity is the texture matrix used whenever a caller passes a null texMatrix.
        mIdentMatrix = new float[16];
        mProgram = program;
        Matrix.setIdentityM(mIdentMatrix, 0);
    }

    /**
     * Changes the program.  The previous program will be released.
     */
    public void changeProgram(Texture2dProgram program) {
        mProgram.release();
        mProgram = program;
    }

    /**
     * Creates a texture object suitable for use with drawFrame().
     */
    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    /**
     * Drops the program, releasing it as well if doEglCleanup is set.
     */
    public void release(boolean doEglCleanup) {
        // With doEglCleanup false, the reference is dropped without any GL call. A second call
        // does nothing because mProgram is then null.
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    /**
     * Sets the size of the texture.
     */
    public void setTextureSize(int width, int height) {
        // After release() this is a no-op rather than a failure.
        if (mProgram != null) {
            mProgram.setTextureSize(width, height);
        }
    }

    /**
     * Draws a viewport-filling rect, texturing it with the specified texture object.
     */
    public void drawFrame(int textureId, float[] texMatrix, Drawable2d shapeRect, float[] posMatrix, float[] projectionMatrix) {
        drawFrame(textureId, texMatrix, shapeRect, false, false, posMatrix, projectionMatrix);
    }

    /**
     * Draws a viewport-filling rect, texturing it with the specified texture object.
     */
    public void drawFrame(int textureId, float[] texMatrix, Drawable2d shapeRect, boolean flipH, boolean flipV, float[] posMatrix, float[] projectionMatrix) {
        if (texMatrix == null) {
            texMatrix = mIdentMatrix;
        }
        // A caller-supplied shape ignores flipH and flipV. A null posMatrix falls back to the
        // identity.
        if (shapeRect != null) {
            if (posMatrix == null) {
                posMatrix = GlUtil.IDENTITY_MATRIX;
            }
            mProgram.draw(posMatrix, shapeRect.getVertexArray(), 0, shapeRect.getVertexCount(), shapeRect.getCoordsPerVertex(), shapeRect.getVertexStride(), texMatrix, shapeRect.getTexCoordArray(), textureId, shapeRect.getTexCoordStride(), projectionMatrix);
        } else {
            // Both flags set selects the HV rect. A single flag selects the H or V rect. Neither
            // flag selects the plain rect.
            Drawable2d shapeSuite = mRectDrawable;
            if (flipH) {
                if (flipV) shapeSuite = mRectDrawableHVMirror;
                else shapeSuite = mRectDrawableHMirror;
            } else {
                if (flipV) shapeSuite = mRectDrawableVMirror;
                else shapeSuite = mRectDrawable;
            }
            // Use the identity matrix for MVP so our 2x2 FULL_RECTANGLE covers the viewport.
            mProgram.draw(GlUtil.IDENTITY_MATRIX, shapeSuite.getVertexArray(), 0, shapeSuite.getVertexCount(), shapeSuite.getCoordsPerVertex(), shapeSuite.getVertexStride(), texMatrix, shapeSuite.getTexCoordArray(), textureId, shapeSuite.getTexCoordStride(), projectionMatrix);
        }
    }

    /**
     * Returns null once release() has run.
     */
    public Texture2dProgram getProgram() {
        return mProgram;
    }
}
