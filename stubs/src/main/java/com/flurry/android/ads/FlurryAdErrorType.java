// Stand-in for the Flurry (Yahoo) SDK (outside code, not served here): only what the Yahoo adapter calls.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH, RENDER, CLICK
}
