/*
 * Package-private, so only classes in this package can implement or call it.
 */
package com.elmelia.ads.lightweight;

/**
 * Receives the one result of a NetworkHandler fetch.
 */
interface AdResponseListener {

    void onResult(WebServiceResult result);
}
