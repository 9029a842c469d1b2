// Stand-in for the video cache library's HttpProxyCacheServer (not served by the registry):
// it caches nothing and hands back each video URL unchanged, so the player streams it directly.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {

    public String getProxyUrl(String url) {
        return url;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        /**
         * The size is ignored here; the library's Builder uses it as the cache's byte limit.
         */
        public Builder maxCacheSize(long maxSize) {
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer();
        }
    }
}
