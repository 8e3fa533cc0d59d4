// Working replacement for the printer maker's command library: ImageUtils, black/white pixel work.
package com.gprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageUtils {
    /** Black/white copy: dark pixels become black when darkIsBlack, white otherwise (a negative). */
    public static Bitmap threshold(Bitmap src, boolean darkIsBlack) {
        int[] px = pixels(src);
        for (int i = 0; i < px.length; i++) {
            px[i] = (gray(px[i]) < 128) == darkIsBlack ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(px, src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Rows of packed 1-bit pixels, most significant bit first, each row padded to whole bytes
     * (padding counts as white). A dark pixel is a 1 bit when darkIsOne, else a 0 bit.
     */
    public static byte[] getCompressedBinaryzationBytes(Bitmap src, boolean darkIsOne) {
        int w = src.getWidth(), h = src.getHeight(), rowBytes = (w + 7) / 8;
        int[] px = pixels(src);
        byte[] out = new byte[rowBytes * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < rowBytes * 8; x++) {
                if ((x < w && gray(px[y * w + x]) < 128) == darkIsOne) {
                    out[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }

    /** Luminance 0..255 of an ARGB pixel laid over white, so transparent counts as white. */
    public static int gray(int argb) {
        int lum = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
        return 255 - (255 - lum) * Color.alpha(argb) / 255;
    }

    /** All pixels of the bitmap, row by row. */
    public static int[] pixels(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }
}
