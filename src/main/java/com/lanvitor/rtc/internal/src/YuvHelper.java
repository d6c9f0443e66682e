/*
 * Converts an RGBA image into one packed I420 buffer, Y then U then V, with the same arithmetic as
 * YuvConverter. It reads source rows srcStride bytes apart and ignores the alpha byte.
 */
package com.lanvitor.rtc.internal.src;

import java.nio.ByteBuffer;

/** RGBA rows (srcStride bytes apart) to packed I420 (BT.601), chroma from the top-left pixel of each 2x2 block. */
public class YuvHelper {
    public static void RGBAToI420(ByteBuffer dst, ByteBuffer src, int srcStride, int width, int height) {
        // For 5x3 the U plane starts at 15 and V at 15+3*2=21, and each chroma row is cw bytes
        // wide.
        int cw = (width + 1) / 2, uo = width * height, vo = uo + cw * ((height + 1) / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int o = y * srcStride + x * 4;
                int r = src.get(o) & 0xff, g = src.get(o + 1) & 0xff, b = src.get(o + 2) & 0xff;
                dst.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * cw + x / 2;
                    dst.put(uo + c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    dst.put(vo + c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }
}
