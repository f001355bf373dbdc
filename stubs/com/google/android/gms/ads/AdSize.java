// Stand-in for the Google Mobile Ads SDK's banner size (com.google.android.gms.ads.AdSize), which no
// registry used here serves. Width and height are in dp; AUTO_HEIGHT lets the banner pick its
// height.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's predefined sizes, such as BANNER (320x50).
 */
public class AdSize {

    public static final int AUTO_HEIGHT = -2;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
