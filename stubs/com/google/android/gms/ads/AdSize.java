// Stand-in for Google Mobile Ads' AdSize: not the real SDK, which is not served here.
package com.google.android.gms.ads;

/** A banner size. The stand-in draws nothing, so the sizes carry nothing. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();

    private AdSize() {
    }
}
