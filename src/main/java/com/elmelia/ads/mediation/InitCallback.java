/*
 * Callback for an initialization result: either success, or an error carrying a message.
 */
package com.elmelia.ads.mediation;

public interface InitCallback {
    void onSuccess();

    void onError(String message);
}
