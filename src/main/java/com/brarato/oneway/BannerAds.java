package com.brarato.oneway;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility for handling banner ads.
 *
 */
public class BannerAds {
    static Map<Integer, AdView> banners = new HashMap<>();
    static int nextBannerId = 0;

    /**
     * Creates an ad banner, returning its ad container ID.
     *
     * @param activity the activity to which the banner will be bound
     * @param container the container in which to place the banner.
     * @param bannerKeyId the ad unit ID of the banner
     * @return the ID of the banner
     */
    public static int createBanner(Context activity,
                                    FrameLayout container, String bannerKeyId) {
        // Create an ad.
        AdView adView = new AdView(activity);
        adView.setAdUnitId(bannerKeyId);
        switch (activity.getResources().getInteger(R.integer.banner_type)) {
            case 0:
            default:
                adView.setAdSize(AdSize.BANNER);
                break;
            case 2:
                adView.setAdSize(AdSize.LEADERBOARD);
                break;
            case 3:
                adView.setAdSize(AdSize.FULL_BANNER);
                break;
        }

        container.addView(adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("A7B0C0A3722D80F8539B0EBD7145AA45")
                .addTestDevice("DD489E3948B4F64B494E2CBDA522084B")
                .addTestDevice("701387037DDB85ECE4C9B5F240BB7001")
                .build();
        adView.loadAd(adRequest);
        int bannerId = ++nextBannerId;
        banners.put(bannerId, adView);
        return bannerId;
    }

    /**
     * Resumes the specified banner.
     *
     * @param bannerId the ID of the banner
     */
    public static void resumeBanner(int bannerId) {
        if (banners.containsKey(bannerId)) {
            banners.get(bannerId).resume();
        }
    }

    /**
     * Destroys the specified banner.
     *
     * @param bannerId the ID of the banner
     */
    public static void destroyBanner(int bannerId) {
        if (banners.containsKey(bannerId)) {
            banners.get(bannerId).removeAllViews();
            banners.get(bannerId).destroy();
            banners.remove(bannerId);
        }
    }

    /**
     * Pauses the specified banner.
     *
     * @param bannerId the ID of the banner
     */
    public static void pauseBanner(int bannerId) {
        if (banners.containsKey(bannerId)) {
            banners.get(bannerId).pause();
        }
    }
}
