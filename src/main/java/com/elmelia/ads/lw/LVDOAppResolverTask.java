/*
 * Fetches the app resolver configuration for an API key on a minimum-priority background thread,
 * loads it into LVDOAppResolverData and reports the outcome. execute runs doInBackground off the
 * UI thread, then posts onPostExecute to the UI thread. doInBackground checks connectivity, calls
 * fetchResolverData, and copies embedded browser settings into LVDOConstants. Success is signalled
 * through AdInitCompleteListener on the background thread, while failures reach LVDOAdListener on
 * the UI thread.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class will fetch Application resolver data
 *
 */
class LVDOAppResolverTask {

    private static String LOG_TAG = LVDOAppResolverTask.class.getSimpleName();
    private Activity mActivity;

    /**
     * Starts true and turns false when the connectivity check fails or a connect or socket timeout
     * is caught; onPostExecute reads it to choose the NETWORK_ERROR path.
     */
    private boolean isInternetAvailable = true;
    private LVDOAdListener mAdlistener;
    private LVDOAd mAd;
    private AdInitCompleteListener mAdInitCompleteListener;

    public LVDOAppResolverTask(Activity activity, LVDOAd ad, LVDOAdListener adListener) {
        mAdlistener = adListener;
        mActivity = activity;
        mAd = ad;
    }

    interface AdInitCompleteListener {
        public void onInitComplete();
    }

    /**
     * Must be set before execute, because a successful fetch calls onInitComplete without a null
     * check; a missing listener ends in the generic catch and is reported as INTERNAL_ERROR.
     */
    protected void setInitCompleteListener(AdInitCompleteListener adInitCompleteListener) {
        mAdInitCompleteListener = adInitCompleteListener;
    }

    private void fetchResolverData(String apiKey) {
        try {
            String url = LVDOUrlBuilder.getAppResolverUrl(apiKey, mActivity);

            Log.i(LOG_TAG, "Start fetching app resolver data...");
            Log.i(LOG_TAG, "App Resolver url: " + url);
            // Earlier data is dropped first so that createPropertyList builds a fresh top-level
            // map instead of nesting the new result under "dict".
            if (LVDOAppResolverData.mPlistHashMap != null) {
                LVDOAppResolverData.mPlistHashMap.clear();
                LVDOAppResolverData.mPlistHashMap = null;
            }

            InputStream resolverStream = LVDONetworkManager.doGet(url);
            LVDOAppResolverData.initialize(resolverStream);//initialize app resolver object
            final String adURL = LVDOAppResolverData.getConfiguration("adURL");

            // A response containing adURL counts as success; otherwise the response's "error"
            // entry picks the code, and only the exact text "Invalid API Key" maps to
            // INVALID_REQUEST.
            if (adURL != null) {
                Log.i(LOG_TAG, "App Resolver request successful.");
                mAdInitCompleteListener.onInitComplete();
            } else {
                final String error = LVDOAppResolverData.getConfiguration("error");


                Log.e(LOG_TAG, "Error: " + error);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mAdlistener) {
                            if (error != null && (error.equals("Invalid API Key"))) {
                                mAdlistener.onFailedToReceiveAd(mAd, LVDOAdRequest.LVDOErrorCode.INVALID_REQUEST);
                            } else {
                                mAdlistener.onFailedToReceiveAd(mAd, LVDOAdRequest.LVDOErrorCode.INTERNAL_ERROR);
                            }
                        }
                    }
                });
            }

        } catch (ConnectTimeoutException e) {
            // Timeouts send no callback here; clearing the flag lets onPostExecute report
            // NETWORK_ERROR.
            isInternetAvailable = false;
            LVDOAdUtil.log(LOG_TAG, "ConnectTimeoutException in AppResolverTask");
        } catch (SocketTimeoutException e) {
            isInternetAvailable = false;
            LVDOAdUtil.log(LOG_TAG, "SocketTimeoutException in AppResolverTask");
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, " Fatal Validation Parser Error.");
            if (mAdlistener != null)
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdlistener.onFailedToReceiveAd(mAd, LVDOAdRequest.LVDOErrorCode.INTERNAL_ERROR);
                    }
                });

        } catch (Exception e) {
            if (mAdlistener != null)
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdlistener.onFailedToReceiveAd(mAd, LVDOAdRequest.LVDOErrorCode.INTERNAL_ERROR);
                    }
                });
            LVDOAdUtil.log(LOG_TAG, "error in AppResolverTask: " + ((e == null) ? "" : e.getMessage()));
        }
    }


    protected Void doInBackground(String... params) {
        isInternetAvailable = LVDONetworkManager.isInternetAvailable(mActivity);
        if (isInternetAvailable)
            fetchResolverData(params[0]);
        // These settings are read even when no fetch happened, so they come from whatever
        // configuration is loaded. A colour string that Color.parseColor rejects throws, is
        // caught, and skips the settings after it.
        try {

            String titleTxt = LVDOAppResolverData.getConfiguration("embededBrowserSettings.text");
            if (titleTxt != null && !titleTxt.trim().equals("")) {
                LVDOConstants.titleTxt = titleTxt;
            }

            String txtColor = LVDOAppResolverData.getConfiguration("embededBrowserSettings.textColor");
            if (txtColor != null && !txtColor.trim().equals("")) {
                LVDOConstants.txtColor = Color.parseColor(txtColor);
            }

            String bgColor = LVDOAppResolverData.getConfiguration("embededBrowserSettings.bgColor");
            if (bgColor != null && !bgColor.trim().equals("")) {
                LVDOConstants.bgColor = Color.parseColor(bgColor);
            }
        } catch (Exception e) {
            LVDOAdUtil.log(LOG_TAG, "error to getting embededBrowserSettings");
        }
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground and acts only when the network was unavailable,
     * since other failures were already reported from fetchResolverData.
     */
    protected void onPostExecute(Void result) {

        if (!isInternetAvailable) {
            LVDOAdUtil.log(LOG_TAG, "network not available");
            Log.e(LOG_TAG, "Unable to get channel info: Internet connection appears to be offline");
            if (mAdlistener != null)
                mAdlistener.onFailedToReceiveAd(mAd, LVDOAdRequest.LVDOErrorCode.NETWORK_ERROR);
        }

    }

    // execute task on a separate thread
    public void execute(final String... params) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                doInBackground(params);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(null);
                    }
                });

            }
        });

        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

    }

}
