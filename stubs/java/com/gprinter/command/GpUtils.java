// Working replacement for the printer maker's command library: GpUtils, bitmap and text helpers.
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.gprinter.utils.ImageUtils;

import java.nio.charset.Charset;

public class GpUtils {
    private static final Charset GB18030 = Charset.forName("GB18030");

    /** Opaque gray copy of the bitmap. */
    public static Bitmap toGrayscale(Bitmap src) {
        int[] px = ImageUtils.pixels(src);
        for (int i = 0; i < px.length; i++) {
            int g = ImageUtils.gray(px[i]);
            px[i] = Color.rgb(g, g, g);
        }
        return Bitmap.createBitmap(px, src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Copy scaled to w x h (nearest pixel). */
    public static Bitmap resizeImage(Bitmap src, int w, int h) {
        int sw = src.getWidth(), sh = src.getHeight();
        int[] px = ImageUtils.pixels(src), out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = px[(int) ((long) y * sh / h) * sw + (int) ((long) x * sw / w)];
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The bitmap as the printer commands print it: width rounded up to a multiple of 8 dots,
     * height kept to the ratio, thresholded first when asked. Null stays null.
     */
    static Bitmap fit(Bitmap src, int width, boolean threshold) {
        if (src == null) {
            return null;
        }
        int w = (width + 7) / 8 * 8;
        Bitmap b = resizeImage(src, w, src.getHeight() * w / src.getWidth());
        return threshold ? ImageUtils.threshold(b, true) : b;
    }

    /** Command text as the printers read it (GB18030). */
    static byte[] bytes(String s) {
        return s.getBytes(GB18030);
    }
}
