// Stand-in for the Flurry (Yahoo) SDK (outside code, not served here): only what the Yahoo adapter calls.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static class Builder {
        public Builder withConsent(FlurryConsent consent) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        /**
         * A no-op here; the SDK's build initializes it with this key.
         */
        public void build(Context context, String apiKey) {}
    }
}
