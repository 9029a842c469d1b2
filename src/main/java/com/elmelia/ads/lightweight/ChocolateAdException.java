/*
 * A checked exception, so callers of show must catch or declare it; it carries only a message.
 */
package com.elmelia.ads.lightweight;

/**
 * Thrown by LVDOInterstitialAd.show() when the ad cannot be shown.
 */
public class ChocolateAdException extends Exception {

    public ChocolateAdException(String message) {
        super(message);
    }
}
