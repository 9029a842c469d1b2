/*
 * As a subclass of ChocolateAdException, it is caught by any catch of that type; catch it first to
 * tell expiry apart.
 */
package com.elmelia.ads.lightweight;

/**
 * Thrown by LVDOInterstitialAd.show() when the loaded ad is more than an hour old.
 */
public class ChocolateAdExpired extends ChocolateAdException {

    public ChocolateAdExpired(String message) {
        super(message);
    }
}
