// Stand-in for the Flurry (Yahoo) SDK (outside code, not served here): only what the Yahoo adapter calls.
package com.flurry.android;

import java.util.Map;

public class FlurryConsent {
    /**
     * Ignores both arguments, unlike the SDK's FlurryConsent, which keeps them.
     */
    public FlurryConsent(boolean isGdprScope, Map<String, String> consentStrings) {}
}
