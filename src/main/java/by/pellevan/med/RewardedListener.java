package by.pellevan.med;

/**
 * onRewardedRewarded comes before onRewardedDismissed when the user earned the reward.
 */
public interface RewardedListener {
    void onRewardedDismissed(LineItem lineItem);
    void onRewardedExpired(LineItem lineItem);
    void onRewardedFetched(LineItem lineItem);
    void onRewardedRewarded(LineItem lineItem);
    void onRewardedShowFailed(LineItem lineItem, String reason);
    void onRewardedShown(LineItem lineItem);
}
