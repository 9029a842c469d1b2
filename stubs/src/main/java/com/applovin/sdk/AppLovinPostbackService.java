// Stand-in for the AppLovin SDK (outside code, not served here): only what the AppLovin adapter calls.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

/** Sends nothing (no network here): every postback is answered as sent, on the main thread. */
public class AppLovinPostbackService {
    public void dispatchPostbackAsync(final String url, final AppLovinPostbackListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPostbackSuccess(url);
            }
        });
    }
}
