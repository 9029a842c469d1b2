// Stand-in for the Vungle SDK (outside code, not served here): only what the Vungle adapter calls.
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();
    void onError(Throwable throwable);
    void onAutoCacheAdAvailable(String placementId);
}
