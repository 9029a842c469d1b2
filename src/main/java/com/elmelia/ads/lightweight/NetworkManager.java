/*
 * Static HTTP helpers for ad loading. AdFetcherTask uses them to check for an active connection
 * and to open the ad response stream with timeouts. Other helpers fetch a URL's text through
 * HttpMessage or queue a tracking URL on the shared EventQueueManager.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class NetworkManager {

    static InputStream openUrlStream(String url) throws IOException {
        URL url_obj = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) url_obj.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(LVDOConstants.HTTP_CONNECT_TIMEOUT_MILLIS);
        // The read timeout is 10 seconds; a read that exceeds it throws SocketTimeoutException,
        // which AdFetcherTask logs separately.
        connection.setReadTimeout(10000);
        connection.connect();

        // Get a response
        return connection.getInputStream();
    }

    static boolean isInternetAvailable(Context context) {
        // A null context counts as no network, so AdFetcherTask reports NETWORK_ERROR.
        if (context == null) {
            ElmeliaLogger.w("LVDONetworkManager", "context is null");
            return false;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // True only when an active network exists and reports itself connected; any exception
            // falls through to false.
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            ElmeliaLogger.e("LVDONetworkManager", "isInternetAvailable failed: ", e);
        }
        return false;
    }

    /**
     * Helper Method To Transfer Url
     *
     * @param urlString Url
     * @return The Nw Response
     * @throws IOException
     */
    static String fetchUrlContent(String urlString) throws IOException {
        ElmeliaLogger.d("medlogs", "Request url is : " + urlString);
        HttpMessage msgRequester = new HttpMessage(urlString);
        return msgRequester.getString();
    }

    /**
     * @param url The url to be tracked
     */
    static void addTracker(String url) {
        ElmeliaLogger.v("EventQueueManager", "Added tracker");
        EventQueueManager taskQueue = EventQueueManager.getInstance();
        // The tracking request is queued as a command on the shared queue rather than sent from
        // this call.
        CommandUrlTask command = new CommandUrlTask(taskQueue, url, "insecure");
        taskQueue.enqueue(command);
    }
}
