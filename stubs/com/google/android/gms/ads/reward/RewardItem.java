// Stand-in for Google Mobile Ads' RewardItem: not the real SDK, which is not served here.
package com.google.android.gms.ads.reward;

/** What watching a rewarded video earned. */
public class RewardItem {
    /** The fixed amount every stand-in video grants. */
    public static final int AMOUNT = 1;

    private final int amount;

    public RewardItem(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
