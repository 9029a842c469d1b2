/*
 * Static helpers that each attach one kind of listener (banner, interstitial, preroll video or
 * rewarded video) to a mediator through its matching setter. They add no behaviour beyond that
 * single call.
 */
package com.elmelia.ads.mediation;

class MediatorListeners {

    static void setBannerListener(Mediator mediator,
            MediationBannerListener listener) {
        mediator.setBannerAdListener(listener);
    }

    static void setInterstitialListener(Mediator mediator,
            MediationInterstitialListener listener) {
        mediator.setInterstitialListener(listener);
    }

    static void setPrerollListener(Mediator mediator,
            MediationPrerollVideoListener listener) {
        mediator.setPrerollVideoListener(listener);
    }

    static void setRewardListener(Mediator mediator,
            MediationRewardVideoListener listener) {
        mediator.setRewardVideoListener(listener);
    }
}
