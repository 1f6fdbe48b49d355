// Stand-in for Google Mobile Ads' banner size, in dp.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize LARGE_BANNER = new AdSize(320, 100);

    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
