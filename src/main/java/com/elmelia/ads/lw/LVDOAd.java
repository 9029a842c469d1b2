/*
 * Common contract for ad objects: loading a request, stopping, checking readiness and registering
 * a listener.
 */
package com.elmelia.ads.lw;

public interface LVDOAd
{
    void loadAd(LVDOAdRequest adRequest);
    
    void stopLoading();

	boolean isReady();
 
    void setAdListener(LVDOAdListener adlistener);
}
