// Replacement for the Picasso transformations library's BlurTransformation: a box blur (three passes each way) in plain Java.
package jp.wasabeef.picasso.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class BlurTransformation implements Transformation {
    private static final int MAX_SIDE = 400;
    private static final int PASSES = 3;

    private final int radius;

    public BlurTransformation(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Large pictures are blurred at a smaller size, with the radius scaled to match.
        int scale = (Math.max(source.getWidth(), source.getHeight()) + MAX_SIDE - 1) / MAX_SIDE;
        int w = Math.max(1, source.getWidth() / scale);
        int h = Math.max(1, source.getHeight() / scale);
        int r = Math.max(1, Math.round((float) radius / scale));
        Bitmap small = scale > 1 ? Bitmap.createScaledBitmap(source, w, h, true) : source;
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        small.getPixels(a, 0, w, 0, 0, w, h);
        if (small != source) {
            small.recycle();
        }
        for (int i = 0; i < PASSES; i++) {
            blurLines(a, b, h, w, w, 1, r); // rows
            blurLines(b, a, w, h, 1, w, r); // columns
        }
        // The output keeps the reduced size. For example, a 1000×600 source gives scale 3 and
        // comes back as 333×200. The library, with its default sampling of 1, returns a blurred
        // bitmap the same size as the source.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(a, 0, w, 0, 0, w, h);
        source.recycle();
        return out;
    }

    /** Averages each pixel with r neighbours on either side along each line, edges repeated. */
    private static void blurLines(int[] in, int[] out, int lines, int len, int lineStep, int step, int r) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + clamp(i, len) * step];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (sa / div) << 24 | (sr / div) << 16 | (sg / div) << 8 | sb / div;
                int gone = in[base + clamp(i - r, len) * step];
                int come = in[base + clamp(i + r + 1, len) * step];
                sa += (come >>> 24) - (gone >>> 24);
                sr += ((come >> 16) & 0xff) - ((gone >> 16) & 0xff);
                sg += ((come >> 8) & 0xff) - ((gone >> 8) & 0xff);
                sb += (come & 0xff) - (gone & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return Math.max(0, Math.min(len - 1, i));
    }

    @Override
    public String key() {
        return "BlurTransformation(radius=" + radius + ")";
    }
}
