// Stand-in for the Google Mobile Ads SDK's AdSize: a size nothing is ever loaded at.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    /**
     * Width and height are dropped; the SDK's AdSize keeps them.
     */
    public AdSize(int width, int height) {}
}
