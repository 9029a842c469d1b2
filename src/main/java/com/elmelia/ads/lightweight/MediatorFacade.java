/*
 * Static pass-through from package code to MediatorFactory and to a Mediator's listener setters;
 * it keeps no state of its own.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;

/**
 * This is the factory used internally.
 * This delegates the calls to mediator factory.
 * Also provides accessors for setting various kind of listeners.
 */
class MediatorFacade {
    /**
     * Callers treat a null result as no adapter for the partner.
     */
    static Mediator createMediator(Partner partner, Context context) {
        return MediatorFactory.createMediator(partner, context);
    }

    /**
     * Each setter sets the listener on the given mediator directly.
     */
    static void setBannerListener(Mediator m, MediationBannerListener listener) {
        // Every setter throws NullPointerException if m is null; the listener itself is passed
        // along without any check.
        m.setBannerListener(listener);
    }

    static void setInterstitialListener(Mediator m, MediationInterstitialListener listener) {
        m.setInterstitialListener(listener);
    }

    static void setPrerollListener(Mediator m, MediationPrerollVideoListener listener) {
        m.setPrerollVideoListener(listener);
    }

    static void setRewardListener(Mediator m, MediationRewardVideoListener listener) {
        m.setRewardVideoListener(listener);
    }
}
