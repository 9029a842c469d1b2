/*
 * Callback interface with one method that receives an AdResult.
 */
package com.elmelia.ads.mediation;

interface ResponseListener {
    void onResult(AdResult info);
}
