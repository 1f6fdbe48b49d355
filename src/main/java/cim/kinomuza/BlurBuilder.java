package cim.kinomuza;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes a blurred copy of a bitmap, scaled down to 40%, with a box blur run along the rows and
 * then the columns of its pixel array.
 */
public class BlurBuilder {

    private static final float SCALE = 0.4f;
    private static final int RADIUS = 6;

    public static Bitmap blur(Context context, Bitmap image) {
        int w = Math.max(1, Math.round(image.getWidth() * SCALE));
        int h = Math.max(1, Math.round(image.getHeight() * SCALE));
        Bitmap scaled = Bitmap.createScaledBitmap(image, w, h, true);
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        blurRows(pixels, tmp, w, h);
        blurRows(tmp, pixels, h, w);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Averages each row of in (w wide, h high) over 2*RADIUS+1 pixels, clamped at the edges, and
     * writes the result transposed into out (h wide, w high); two passes blur both ways.
     */
    private static void blurRows(int[] in, int[] out, int w, int h) {
        int div = 2 * RADIUS + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int pOut = in[row + Math.max(x - RADIUS, 0)];
                int pIn = in[row + Math.min(x + RADIUS + 1, w - 1)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }
}
