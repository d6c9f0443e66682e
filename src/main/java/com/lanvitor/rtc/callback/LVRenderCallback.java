/*
 * Render callbacks: init and release hooks, size updates, and a draw call that receives a texture
 * id and a buffer id.
 */
package com.lanvitor.rtc.callback;

public interface LVRenderCallback {

    void onInit();
    //大小改变后回调
    void onDrawSizeUpdate(int width, int height);
    void onDraw(int textureId, int bufferId);
    void onRelease();

}
