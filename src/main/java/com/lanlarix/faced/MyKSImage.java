/*
 * Passes a bitmap's raw pixels to a native routine and rebuilds an ARGB_8888 bitmap from the
 * width, height and bytes of the object that routine returns.
 */
package com.lanlarix.faced;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class MyKSImage {
    static {
        System.loadLibrary("wai_kai_t");
        System.loadLibrary("wai_kai_t_md");
        System.loadLibrary("native-lib");
    }

    public Bitmap process(Bitmap bmp) {
        Bitmap ret = null;
        // The direct buffer is sized to the bitmap's exact byte count, so the native call receives
        // every pixel byte.
        ByteBuffer pixels = ByteBuffer.allocateDirect(bmp.getByteCount());
        bmp.copyPixelsToBuffer(pixels);
        MyKSImage out_img = stringFromJNI(bmp.getWidth(),bmp.getHeight(),pixels);
        // A width of zero or less means there is no output, so process returns null.
        if (out_img.width>0) {
            ret = Bitmap.createBitmap(out_img.width, out_img.height, Bitmap.Config.ARGB_8888);
            ret.copyPixelsFromBuffer(ByteBuffer.wrap(out_img.buffer));
        }
        return ret;
    }

    public int width = 0;
    public int height = 0;
    public int channel = 0;
    public byte[] buffer = null;

    native MyKSImage stringFromJNI(int w, int h, ByteBuffer pixels);
}
