/*
 * Downloads a VAST document off the main thread, follows wrapper redirects, and gives the parsed
 * root, or null on any failure, to MVDOMediaPlayer.doAfterFetchAd on the main thread.
 * doInBackground checks connectivity and calls fetchAd, which parses the first URL with parseAdXml
 * and then each wrapper target, attaching every wrapper document to the root. All parsers share
 * the task's tracking, impression and error lists, and the wrapper callback writes the next target
 * into wrapperUrl. onPostExecute chooses its branch from networkAvailable and the result, and
 * reports errors only to the log.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

class MVDOAdFetcherTask extends AsyncTask<String, Void, MVDOVastXmlParser> {

    private Context context;
    private MVDOMediaPlayer player;
    /**
     * Chooses the error code for a null result: false gives SECURITY_ERROR, true gives
     * INTERNAL_ERROR.
     */
    private Boolean secure = true;

    /**
     * Set false only when the connectivity check fails; onPostExecute, which runs after
     * doInBackground, reads it.
     */
    private boolean networkAvailable = true;
    /**
     * Overwritten by every parseAdXml call, so after a wrapper chain it holds the last document
     * parsed, not the root.
     */
    private MVDOVastXmlParser parser;

    /**
     * These lists are passed to every parser in the chain, so whatever each document adds
     * accumulates in one place.
     */
    private List<String> impressionUrls = new ArrayList<String>();

    private List<String> errorUrls = new ArrayList<String>();
    private List<MVDOVastXmlParser.Tracking> trackings = new ArrayList<MVDOVastXmlParser.Tracking>();

    /**
     * Written by the wrapper callback during parsing and holding the target most recently
     * reported; nothing here clears it.
     */
    private String wrapperUrl;
    
    private int wrapperDepth;

    MVDOAdFetcherTask(Context context, MVDOMediaPlayer player) {
        this.context = context;
        this.player = player;
        wrapperDepth = 0;
    }

    private final static String TAG = "MVDOAdFetcherTask";

    // Opens the URL and parses the VAST response

    private MVDOVastXmlParser parseAdXml(String url) {
        ElmeliaLogger.d(TAG, "MVDOAdFetcherTask.fetchAdHtml() " + url);

        try {
            // Reads the whole response into memory before parsing.
            String vastXml = LVDOAdUtil.readStreamToString(NetworkManager.openUrlStream(url));
            if (validateResponse(vastXml)) {
                parser = new MVDOVastXmlParser(new MVDOVastXmlParser.WrapperListener() {

                    @Override
                    public void onAdTagUri(String adTagUri) {
                        LVDOAdUtil.log(TAG, "Wrapper URL : " + adTagUri);
                        wrapperUrl = adTagUri;
                    }
                }, vastXml, trackings, impressionUrls, errorUrls);
            } else {
                parser = null;
            }
        } catch (SocketTimeoutException e) {
            parser = null;
            ElmeliaLogger.info(TAG, e);
            ElmeliaLogger.e(TAG, "SocketTimeoutException : " + e.getMessage());

        } catch (XmlPullParserException e) {
            parser = null;
            ElmeliaLogger.info(TAG, e);
            ElmeliaLogger.e(TAG, "XmlPullParserException : " + e.getMessage());

        } catch (IOException e) {
            parser = null;
            ElmeliaLogger.info(TAG, e);
            ElmeliaLogger.e(TAG, "IOException : " + e.getMessage());
        }

        return parser;
    }

    MVDOVastXmlParser fetchAd(String adUrl) {
        // parseAdXml overwrites the field, so the root document is kept here.
        MVDOVastXmlParser root = parseAdXml(adUrl);

        // Wrappers are followed only if parsing the root reported a target.
        if (!TextUtils.isEmpty(wrapperUrl)) {
            MVDOVastXmlParser wrapperParser = root;
            while (wrapperParser != null && wrapperParser.isWrapper()) {
            // follow wrappers a limited number of times to avoid circular references (busted wrapper)
                if(wrapperDepth++ <=5){
            	LVDOAdUtil.log(TAG, "Inside vastWrapperXmlParser.hasWrapper()");
                wrapperParser = parseAdXml(wrapperUrl);
                // A failed fetch returns null and ends the loop; wrappers already attached stay on
                // the root.
                if (wrapperParser != null) {
                    root.addWrapperParser(wrapperParser);
                    
                }
                }else{
                	break;
                }
            }
        }

        // The root is returned even if wrapper fetches failed; the result is null only when the
        // root fetch failed.
        return root;
    }

    // Fetches the ad in background if the network is available

    @Override
    protected MVDOVastXmlParser doInBackground(String... param) {

        boolean networkOn;
        try {
            networkOn = NetworkManager.isInternetAvailable(context);
            if (networkOn) {
                // Only the first URL is used.
                return fetchAd(param[0]);
            } else {
                networkAvailable = false;
                parser = null;
                ElmeliaLogger.e(TAG, "isNetworkAvailable : false");
            }
        } catch (Exception e) {
            // Any exception becomes a null result, which onPostExecute reports as INTERNAL_ERROR
            // while secure is true.
            parser = null;
            ElmeliaLogger.info(TAG, e);
            ElmeliaLogger.e(TAG, "MVDOAdFetcherException : " + e.getMessage());
        }
        return null;

    }

    @Override
    protected void onPostExecute(final MVDOVastXmlParser result) {
        super.onPostExecute(result);
        if (networkAvailable) {
            if (result != null) {

                if (player != null) {
                    Runnable myMethodCaller = new Runnable() {
                        public void run() {
                            player.doAfterFetchAd(result, null);
                        }
                    };

                    // A success is delivered after a 100 ms delay, whereas a null result is handed
                    // to runOnUiThread without a delay.
                    LVDOAdUtil.postDelayed(myMethodCaller, 100);
                }
            } else {
                LVDOAdUtil.log(TAG, "AdConfig Retrieved Null Value");
                if (player != null) {

                    LVDOAdUtil.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            player.doAfterFetchAd(null, null);
                        }
                    });

                }
                if (!secure) {
                    reportError(LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
                } else {
                    reportError(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }
            }
        } else {
            LVDOAdUtil.log(TAG, "Network Not Available");
            if (player != null) {

                // onPostExecute already runs on the main thread, so this call is made directly.
                player.doAfterFetchAd(null, null);

            }
            reportError(LVDOConstants.LVDOErrorCode.NETWORK_ERROR);
        }

    }

    private void reportError(LVDOConstants.LVDOErrorCode errorCode) {
        // Only logs the code; no listener is called here.
        LVDOAdUtil.log(TAG, "callErrorListenerCallback: " + errorCode);

    }

    private boolean validateResponse(String vastXml) {
        // Lowercases with Locale.ENGLISH so that the check does not depend on the device language;
        // in a Turkish locale, ERRORCODE would lowercase with a dotless i and would not match.
        if (vastXml.toLowerCase(Locale.ENGLISH).contains("errorcode")) {
            LVDOAdUtil.log(TAG, "Error in xml:validateError");
            try {
                LVDOConstants.LVDOErrorCode errorCode;
                // An error code of "203" gives NO_FILL, and any other or missing code gives
                // INVALID_REQUEST. All three paths return false, so a no-fill response logs
                // NO_FILL here and then INTERNAL_ERROR in onPostExecute.
                if ("203".equals(AdParser.parseErrorCode(vastXml).getErrorCode())) {
                    errorCode = LVDOConstants.LVDOErrorCode.NO_FILL;
                } else {
                    errorCode = LVDOConstants.LVDOErrorCode.INVALID_REQUEST;
                }
                reportError(errorCode);
            } catch (Exception e) {
                ElmeliaLogger.info(TAG, e);
                reportError(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
            return false;
        }

        return true;
    }

    boolean isSecure() {
        return secure;
    }
}
