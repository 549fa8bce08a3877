package by.pellevan.med.rtb;

/**
 * How an RTB auction ended, sent as rtbAuction.status to app/rtb/notify.
 */
public enum RtbAuctionFinishedStatus {
    Completed(1),
    NoAdsLoaded(2);

    private final int _code;

    RtbAuctionFinishedStatus(int code) { _code = code; }

    public int getCode() { return _code; }
}
