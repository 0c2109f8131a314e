/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardItem: the reward a
 * watched rewarded video earns.
 */
package com.google.android.gms.ads.reward;

public class RewardItem {

    private final String type;
    private final int amount;

    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
