/*
 * Finds the padded box around a bitmap's visible pixels and builds a cache file path for a mask
 * named from a string's hash code. getContentBounds scans inward from each edge on a grid of every
 * second pixel, and getMaskPath joins getCacheDirectory with getMaskFileName.
 */
package com.velsania.blendeffect.effect.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;

import kada.cutcut.cutpaste.cutout.photo.R;

import java.io.File;

public class MaskHelper {

    /**
     * Scans every second row and column from each side for alpha above 30, then pads the box by 5
     * pixels and clamps it to the bitmap. For 100x100 opaque over columns 10 to 50 and rows 20 to
     * 60, the result is Rect(5, 15, 55, 65). A null or recycled bitmap, or no passing sample,
     * gives an empty Rect.
     */
    public static Rect getContentBounds(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // All pixels are copied once, so the four scans index a plain array as y * width + x.
            int[] pixels=new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int x = 0;
            int y = 0;

            int minX = width - 1;
            int maxX = width - 1;
            int minY = height - 1;
            int maxY = height - 1;
            boolean isFoundFirst = false;
            boolean topFound = false;
            //从上往下确定top
            for (y = 0; y < height && !topFound; y += 2) {
                for (x = 0; x < width; x += 2) {
                    // Shifting the ARGB int right by 24 and masking with 0xFF gives the alpha
                    // byte.
                    if ((pixels[y * width + x] >> 24 & 0xFF) > 30) {//which the alpha > 30
                        minY = y;
                        topFound = true;
                        isFoundFirst = true;
                        break;
                    }
                }
            }
            if(!isFoundFirst){
                return new Rect(0,0,0,0);
            }
            //从下往上确定bottom
            boolean bottomFound = false;
            // (height - 1) / 2 * 2 is the last even row, so the bottom scan stays on the same grid
            // as the top scan. Height 101 starts at row 100, and height 100 starts at row 98.
            for (y = (height - 1) / 2 * 2; y >= 0 && !bottomFound; y-=2) {
                for (x = 0; x < width; x += 2) {
                    if ((pixels[y * width + x] >> 24 & 0xFF) > 30) {
                        maxY = y;
                        bottomFound = true;
                        break;
                    }
                }
            }
            //从左往右确定left
            boolean leftFound = false;
            isFoundFirst = false;
            for (x = 0; x < width && !leftFound; x+=2) {
                for (y = 0; y < height; y+=2) {
                    if ((pixels[y * width + x] >> 24 & 0xFF) > 30) {
                        minX = x;
                        leftFound = true;
                        isFoundFirst = true;
                        break;
                    }
                }
            }
            if(!isFoundFirst){
                return new Rect(0,0,0,0);
            }
            //从右往左边确定right
            boolean rightFound = false;
            for (x = (width - 1) / 2 * 2; x >= 0 && !rightFound; x-=2) {
                for (y = 0; y < height; y+=2) {
                    if ((pixels[y * width + x] >> 24 & 0xFF) > 30) {
                        maxX = x;
                        rightFound = true;
                        break;
                    }
                }
            }

            // Because only even indices are sampled, an edge on an odd row or column is found one
            // pixel inward before this padding.
            int padding = 5;
            minX = minX - padding < 0 ? 0 : minX - padding;
            maxX = maxX + padding < width ? maxX + padding : width - 1;
            minY = minY - padding < 0 ? 0 : minY - padding;
            maxY = maxY + padding < height ? maxY + padding : height - 1;

            return new Rect(minX, minY, maxX, maxY);
        } else {
            return new Rect(0,0,0,0);
        }
    }

    /**
     * Builds the public Pictures directory, then the app name, then Cache, ending with a
     * separator, so a file name can be appended directly. Nothing is created on disk.
     */
    public static final String getCacheDirectory(Context context) {
        final String filePath = File.separator + context.getString(R.string.app_name) + File.separator + "Cache" + File.separator;
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + filePath;
    }

    /**
     * The minus sign of the hash code becomes n, so hash -42 gives Mask_n42.data and 42 gives
     * Mask_42.data. Strings with equal hash codes share a file name.
     */
    public static final String getMaskFileName(String value) {
        int hash = value.hashCode();
        String hashStr = hash < 0 ? ("Mask_n" + String.valueOf(hash).substring(1)) : ("Mask_" + String.valueOf(hash));
        return hashStr + ".data";
    }

    public static final String getMaskPath(Context context, String value) {
        return getCacheDirectory(context) + getMaskFileName(value);
    }

}
