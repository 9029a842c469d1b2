// Stand-in for the Facebook Audience Network SDK (outside code, not served here): only what the Facebook adapter calls.
package com.facebook.ads;

/**
 * Declares no methods in this stub, unlike the SDK's Ad, which declares destroy and
 * getPlacementId.
 */
public interface Ad {}
