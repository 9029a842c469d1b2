/*
 * Static helpers with no shared state. doGet opens a fresh HttpURLConnection on every call, and
 * the other two read ConnectivityManager's active network each time, so every result reflects the
 * moment of the call.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GETs and the network state for the app resolver, ad fetch and tracker tasks.
 */
class LVDONetworkManager {

    private static String LOG_TAG = "LVDONetworkManager";

    /**
     * Both connect and read timeouts are 10 seconds, and a read timeout surfaces as
     * SocketTimeoutException. The caller owns the returned stream.
     */
    static InputStream doGet(String url) throws IOException {
        URL url_obj = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) url_obj.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.connect();
        // For an error status of 400 or above, HttpURLConnection throws IOException here, so
        // callers only receive a stream for a non-error response.
        return connection.getInputStream();
    }

    /**
     * Returns true only when an active network exists and is connected. A null context or any
     * exception gives false.
     */
    static boolean isInternetAvailable(Context context) {
        if (context == null) {
            Log.w(LOG_TAG, "context is null");
            return false;
        }
        try {
            // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission; without it, the
            // SecurityException is caught below and false is returned.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            Log.e(LOG_TAG, "isInternetAvailable failed: ", e);
        }
        return false;
    }

    /**
     * "wifi" or "cellular"; "" when there is no connected network, since the value is put into a
     * URL with replaceAll, which rejects null.
     */
    static String getNetworkType(Context context) {
        try {
            // A null context throws here; the exception is caught below and "" is returned.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return "";
            }
            // Any other connected type, such as Ethernet or Bluetooth, is reported as "cellular".
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular";
        } catch (Exception e) {
            Log.e(LOG_TAG, "getNetworkType failed: ", e);
            return "";
        }
    }
}
