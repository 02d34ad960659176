/*
 * Blurs a bitmap cheaply by working on a smaller copy. blurRows takes a sliding-window average
 * along each row and writes its output transposed. Calling it twice with the width and height
 * swapped therefore blurs rows, then columns, and returns the pixels to their first orientation.
 * Two such rounds give a smoother result than one.
 */
package com.valletec.match.matchtemplate.common;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Software blur: the bitmap is scaled down, box-blurred twice in each direction and scaled back to
 * its original size. The source bitmap is left unchanged.
 */
public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 6;

    public BlurBuilder(Context context) {
    }

    public Bitmap blur(Bitmap theBitmap) {
        // Example: a 1000x500 source becomes 400x200; a 1-pixel side would round to 0, so it is
        // kept at 1.
        int width = Math.max(1, Math.round(theBitmap.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(theBitmap.getHeight() * BITMAP_SCALE));
        Bitmap small = Bitmap.createScaledBitmap(theBitmap, width, height, true);

        // Both arrays hold width*height ints; buffer takes the transposed rows between the two
        // calls.
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass blurs the rows and writes them transposed, so two passes cover both directions.
        for (int i = 0; i < 2; i++) {
            blurRows(pixels, buffer, width, height, BLUR_RADIUS);
            // buffer is transposed, so its rows are the columns and the dimensions are swapped;
            // the output lands in pixels the right way round.
            blurRows(buffer, pixels, height, width, BLUR_RADIUS);
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(blurred, theBitmap.getWidth(), theBitmap.getHeight(), true);
    }

    private static void blurRows(int[] src, int[] dst, int width, int height, int radius) {
        // With radius 6 the window spans 13 pixels.
        int div = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            // Seeds the window for x = 0 with indexes clamped to the row, so with radius 6 the
            // first pixel counts 7 times and the next six once each.
            for (int i = -radius; i <= radius; i++) {
                int p = src[row + Math.min(Math.max(i, 0), width - 1)];
                // >>> keeps the alpha byte unsigned instead of sign-extending it.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Writing to x * height + y transposes the output. Each sum is at most 13 * 255,
                // so the average stays within 0 to 255.
                dst[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                // Slides the window one step: the pixel entering on the right is added and the
                // leftmost is dropped, with both clamped so edge pixels repeat.
                int in = src[row + Math.min(x + radius + 1, width - 1)];
                int out = src[row + Math.max(x - radius, 0)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
